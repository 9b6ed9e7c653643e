package com.driver.hire_me.modules.recurringModule.model;

/**
 * A day of the week shown as a chip: its name, its index (0 = Sunday .. 6 = Saturday) and whether
 * it is checked.
 */
public class WeekDay {

    private final String name;
    /**
     * name and index are fixed when the chip is built, and only check changes afterwards.
     */
    private final int index;
    /**
     * check starts false until setCheck is called.
     */
    private boolean check;

    public WeekDay(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
