package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lock-server stand-in's messages: a user's messages newest first, a page at a time; a message
 * counts as read once listed.
 */
class NewsRoutes {
    NewsRoutes(final LockServer server) {
        server.route("news/queryNewsByPage", call -> {
            String userId = call.user().getString("userId");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject item : server.news) {
                if (userId.equals(item.getString("userId"))) {
                    mine.add(item);
                }
            }
            Collections.reverse(mine);
            JSONObject page = LockServer.page(call, mine);
            for (Object item : page.getJSONArray("dataList")) {
                ((JSONObject) item).put("isRead", "1");
            }
            return page;
        });
    }
}
