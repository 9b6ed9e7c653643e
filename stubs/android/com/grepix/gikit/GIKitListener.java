// Stand-in for the app maker's kit (GIKit): what a licence request reports to.
package com.grepix.gikit;

public interface GIKitListener {

    void success(Object result);

    void error(Object result);
}
