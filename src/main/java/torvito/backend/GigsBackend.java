/*
 * Fetches the task category list as a JSON array of GigsCatResponse and wraps it in a Result; the
 * constructor stores the given Context.
 */
package torvito.backend;

import android.content.Context;

import torvito.backend.model.GigsCatResponse;
import torvito.core.App;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

public class GigsBackend {

    private final Context context;

    public GigsBackend(Context context) {
        this.context = context;
    }

    /**
     * Returns OFFLINE before any request when disconnected. A failed request or a null body gives
     * NETWORK, while malformed JSON or an empty array gives DATA.
     */
    public Result fetchTasks() {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result res = Http.newRequest()
                .url(getTasksUrl())
                .tag("GigsBackend.getTasks")
                .execute();
        if (res.isSuccess()) {
            String json = (String) res.getData();
            if (json != null) {
                GigsCatResponse[] tasks = null;
                try {
                    tasks = App.getGson().fromJson(json, GigsCatResponse[].class);

                } catch (JsonSyntaxException ignore) {
                }
                if (tasks != null && tasks.length > 0) {
                    res = new Result(null, tasks);
                } else {
                    res = new Result(Error.DATA);
                }
            } else {
                res = new Result(Error.NETWORK);
            }

        } else {
            res = new Result(Error.NETWORK);
        }

        return res;
    }

    private String getTasksUrl() {
        // The leading "&" forms a valid query only if tasksUrl already contains a query string.
        return Link.tasksUrl + "&view=json";
    }
}
