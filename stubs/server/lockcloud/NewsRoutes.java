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
            int size = Integer.parseInt(call.param("pageSize"));
            int from = Math.min((Integer.parseInt(call.param("pageIndex")) - 1) * size, mine.size());
            List<JSONObject> page = mine.subList(from, Math.min(from + size, mine.size()));
            for (JSONObject item : page) {
                item.put("isRead", "1");
            }
            JSONObject data = new JSONObject(true);
            data.put("dataList", page);
            data.put("totalNum", mine.size());
            return data;
        });
    }
}
