package license;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the licence server's {"response":[...]} answer into a list of the given class; an answer
 * that is not such a list gives an empty list, never null.
 */
public class ResponseParser {

    public static <T> List<T> parseResponseModelList(String response, Class<T> type) {
        List<T> list = new ArrayList<>();
        try {
            JsonElement rows = new JsonParser().parse(response).getAsJsonObject().get("response");
            if (rows != null && rows.isJsonArray()) {
                Gson gson = new Gson();
                for (JsonElement row : (JsonArray) rows) {
                    list.add(gson.fromJson(row, type));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }
}
