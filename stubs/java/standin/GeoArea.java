// Stand-in for the outside web services the app asks about places: the map service's REST API
// (IP region /v3/ip, reverse geocoding /v3/geocode/regeo) and the IP lookup fallback
// (/ipJson.jsp). Answers come from the seed's "geo" section: IP ranges with their regions, and
// places with their addresses. As the map service does, an empty value is an empty array.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GeoArea implements Router.Area {
    private static final int DEFAULT_RADIUS_METERS = 1000;
    private static final int MAX_RADIUS_METERS = 3000;

    @Override
    public void register(Router router) {
        router.get("/v3/ip", call -> {
            Map<String, String> query = query(call);
            JSONObject answer = checkKey(query);
            if (answer == null) {
                Long ip = ipv4(query.get("ip"));
                JSONObject region = ip == null ? null : inRange(call.state, "ipRegions", ip);
                answer = ip == null ? status("0", "INVALID_PARAMS", "20000") : status("1", "OK", "10000");
                if (ip != null) {
                    for (String field : new String[] {"province", "city", "adcode"}) {
                        answer.put(field, valueOrEmpty(region == null ? null : region.getString(field)));
                    }
                }
            }
            json(call, answer, StandardCharsets.UTF_8);
        });
        router.get("/v3/geocode/regeo", call -> {
            Map<String, String> query = query(call);
            JSONObject answer = checkKey(query);
            if (answer == null) answer = reverseGeocode(call.state, query);
            json(call, answer, StandardCharsets.UTF_8);
        });
        router.get("/ipJson.jsp", call -> {
            String text = query(call).get("ip");
            Long ip = ipv4(text);
            JSONObject region = ip == null ? null : inRange(call.state, "ipLookup", ip);
            JSONObject answer = new JSONObject();
            answer.put("ip", text == null ? "" : text);
            answer.put("pro", region == null ? "" : region.getString("province"));
            answer.put("city", region == null ? "" : region.getString("city"));
            answer.put("region", "");
            answer.put("addr", region == null ? "" : region.getString("province") + region.getString("city"));
            answer.put("err", region == null ? "noprovince" : "");
            // That service answers in GBK.
            json(call, answer, Charset.forName("GBK"));
        });
    }

    private static JSONObject reverseGeocode(State state, Map<String, String> query) {
        String[] location = String.valueOf(query.get("location")).split(",");
        double longitude, latitude;
        int radius;
        try {
            longitude = Double.parseDouble(location[0]);
            latitude = Double.parseDouble(location[1]);
            radius = query.containsKey("radius") ? Integer.parseInt(query.get("radius")) : DEFAULT_RADIUS_METERS;
        } catch (RuntimeException e) {
            return status("0", "INVALID_PARAMS", "20000");
        }
        if (location.length != 2 || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                || radius < 0 || radius > MAX_RADIUS_METERS) {
            return status("0", "INVALID_PARAMS", "20000");
        }
        JSONObject nearest = null;
        double nearestMeters = radius;
        for (JSONObject place : geo(state, "places")) {
            double meters = meters(latitude, longitude, place.getDoubleValue("latitude"), place.getDoubleValue("longitude"));
            if (meters <= nearestMeters) {
                nearest = place;
                nearestMeters = meters;
            }
        }
        JSONObject component = new JSONObject();
        for (String field : new String[] {"country", "province", "city", "district", "township"}) {
            component.put(field, valueOrEmpty(nearest == null ? null : nearest.getString(field)));
        }
        JSONObject regeocode = new JSONObject();
        regeocode.put("formatted_address", valueOrEmpty(nearest == null ? null : nearest.getString("address")));
        regeocode.put("addressComponent", component);
        JSONObject answer = status("1", "OK", "10000");
        answer.put("regeocode", regeocode);
        return answer;
    }

    /** The first range of the seed's geo list {@code name} holding {@code ip}, or null. */
    private static JSONObject inRange(State state, String name, long ip) {
        for (JSONObject range : geo(state, name)) {
            String[] cidr = range.getString("cidr").split("/");
            Long network = ipv4(cidr[0]);
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if (network != null && (ip & mask) == (network & mask)) return range;
        }
        return null;
    }

    /** The objects of the seed's geo list {@code name}. */
    private static List<JSONObject> geo(State state, String name) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (state) {
            JSONObject geo = state.data.getJSONObject("geo");
            JSONArray array = geo == null ? null : geo.getJSONArray(name);
            if (array != null) for (int i = 0; i < array.size(); i++) list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** A dotted IPv4 address as a number, or null for anything else. */
    private static Long ipv4(String text) {
        if (text == null || !text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        try {
            byte[] bytes = InetAddress.getByName(text).getAddress();
            long value = 0;
            for (byte part : bytes) value = (value << 8) | (part & 0xFF);
            return value;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** Great-circle distance in meters. */
    private static double meters(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 6_371_000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A missing key is refused as the map service refuses it; null when the key is there. */
    private static JSONObject checkKey(Map<String, String> query) {
        String key = query.get("key");
        return key == null || key.isEmpty() ? status("0", "INVALID_USER_KEY", "10001") : null;
    }

    private static JSONObject status(String status, String info, String infocode) {
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        answer.put("info", info);
        answer.put("infocode", infocode);
        return answer;
    }

    private static Object valueOrEmpty(String value) {
        return value == null || value.isEmpty() ? new JSONArray() : value;
    }

    private static Map<String, String> query(Call call) {
        Map<String, String> values = new HashMap<>();
        String raw = call.query();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(Call call, JSONObject answer, Charset charset) throws java.io.IOException {
        call.respond(200, "application/json; charset=" + charset.name(), answer.toJSONString().getBytes(charset));
    }
}
