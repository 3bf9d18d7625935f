// Stand-in for the tracking server that WebService.java calls (a platform that commands GPS
// trackers): serves MCservice.svc/<Method> from an in-memory JSON store loaded from a data file.
//
// Store layout (times yyyyMMddHHmmss, UTC):
// {"users":[{user,password,email,alias,IdProfile,ShortProfileInfo,ShareLocationEnabled,devices:[imei],
//    appDevices:[{UserAppDeviceId,DeviceDesc,DeviceToken,IdIdioma,PlatformId,PushReception}],
//    following:[alias],navigate:{NumNavigate,NumImport,UsedNavigate,UsedImport,IdProfile,TypeImport}}],
//  "devices":[{Imei,IdMovil,DeviceName,DeviceTypeId,Msisdn,ComType,MotionStatus,Battery,SupplyVoltage,
//    VoltageUpdateTime,LastPosition{..},settings:[{TipoConfiguracion,Activo,Parameters}],
//    events:[{EventCode,EventPosition{..}}],track:[position],trips:[{start,end,startAddress,endAddress}],
//    vehicle{IdMarca,IdModel,Cilindrada,Kms,AnyVehiculo,CodiPais,Cp},credits,
//    alerts:[{Phone,DeviceTypeId,Events:[{Event}]}],commands:[{msg,date}],
//    sim{Msisdn,IdApn,Apn{..},TypeSim,PendingActivateSim,Status,IdPlan,SimActivationDate,SimExpirationDate}}],
//  "stock":[{Imei,DeviceTypeId,Validate 1|2|3,TypeSim,Msisdn,IdPlan,credits}] (IMEIs ValidateImei accepts),
//  "prefixes","apns","makes","models" (as the app reads them),
//  "plans":[{IdPlan,IdGroupPlan,PlanName,IdProductWeb,PlanDescription,Price,Days}],"PurchaseURL",
//  "icons":{category:[url]},"catprolev":{Categories,Profiles,Levels},
//  "routes":[{IdRoute,owner,..Route fields..,Track:[..],ratings:[{user,value,run}]}],
//  "friends":[{from,to (IdProfile),state 0 asked|1 friends,date,fromVisible,fromLocation,toVisible,toLocation}],
//  "races":[{IdEvent,NameEvent,..,StartDate,EndDate,subscribers:[{imei,code,date,share}]}],
//  "promo":{PromoIconURL,PromoURL,Items:[..]},"outbox":[password reminders sent]},
//  "files":{name:text or "base64:.."} served at /files/<name>; "{server}" in a reply becomes the stand-in's address
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static standin.J.*;

public class TrackingServer {
    static final int GENERIC = 100, IMEI_FORMAT = 201, LOGIN = 204, USER_EXISTS = 208, IMEI_REFUSED = 301,
            NOT_YOURS = 302, NO_SETTINGS = 316, NO_VEHICLE = 317, FRIEND_UNKNOWN = 329, FRIEND_DUP = 330,
            FRIEND_SELF = 332, NO_PLAN = 351, ALIAS_EXISTS = 357, NO_ROUTE = 358;

    /** Reply envelope by method: F flat, Res nested, or the name of the nested result object. */
    static final Map<String, String> ENV = new HashMap<>();

    static {
        String[][] t = {
            {"F", "LoginAppV3 RequestPassword ChangeEmail ChangePassword SetMainPushReceiver DeleteUserAppDevice "
                + "ValidateImei RegisterUser ChangeSIMservice SetAppDevSettings SetAppCustomSounds SendGPRSmsg "
                + "ChangeDeviceName ChangeMsisdn ChangeSim ChangetypeSim ChangeSIMplan ChangeVehicleProfile DeleteEvent "
                + "AddRoute UpdateRoute DeleteRoute NavigateRoute SetRating AddFollower DeleteFollower SubscribeToEvent "
                + "UnsubscribeToEvent SetEventLocationPermission SetUserProfile NewFriendRequest SetFriendRequestState "
                + "SetShareLocationMode UpdateFriendOptionsV2 DeleteFriend UpdateAvisosMovil AddUserPosition"},
            {"Res", "GetUserAppDevices GetNotices ListPrefix ListApns ListMakesByVehType ListModelsByMakeAndVehType "
                + "ListProfileOptions RegisterAppUserV2 RegisterAppUserOpenApp RegisterImeiToUser ValidateDeviceByImei "
                + "ListDevices GetAppAllDevSettings GetAppDevSettingByType GetSimWithOptions GetSIMContractDetails "
                + "GetCredits GetVehicleProfile ListIcons ListNumEvents ListFilteredEvents GetRoute GetMyTripsList "
                + "GetDaysWithEvents GetDaysMyRoutes GetAvailableEvents GetSubscribedEvents GetEventCompetitors "
                + "GetFriendCircleDetails GetSharedDevices GetAvisosmovil GetResultCampaignsApp GetPromo"},
            {"Result", "GetCatProLev GetNavigateImport GetRating"},
            {"ResRoutes", "GetRoutes"},
            {"ResFollower", "GetFollower"}};
        for (String[] e : t) for (String m : e[1].split(" ")) ENV.put(m, e[0]);
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> LANGS = Arrays.asList("es", "en", "ca", "fr", "it", "de", "pt");

    private final HttpServer http;
    private JsonObject st = new JsonObject();

    static class Req {
        String m = "";
        final Map<String, String> q = new HashMap<>();
        JsonObject body = new JsonObject();

        /** The first of the keys found in the query or at the top of the JSON body. */
        String p(String... keys) {
            for (String k : keys) {
                if (q.containsKey(k)) return q.get(k);
                if (body.has(k) && body.get(k).isJsonPrimitive()) return s(body, k);
            }
            return "";
        }
    }

    private TrackingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public static TrackingServer start(String dataFile, int port) throws Exception {
        TrackingServer s = new TrackingServer(port);
        s.load(dataFile);
        s.http.start();
        return s;
    }

    /** Runs the stand-in alone: java standin.TrackingServer data.json [port]. */
    public static void main(String[] args) throws Exception {
        TrackingServer s = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://127.0.0.1:" + s.getPort() + "/WSapp/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized void load(String dataFile) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        st = JsonParser.parseString(text).getAsJsonObject();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized JsonObject store() {
        return st;
    }

    private void serve(HttpExchange x) throws IOException {
        int code = 200;
        String out;
        try {
            String path = x.getRequestURI().getPath();
            int i = path.indexOf("MCservice.svc/");
            Req r = new Req();
            r.m = i < 0 ? "" : path.substring(i + "MCservice.svc/".length());
            String q = x.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int e = kv.indexOf('=');
                    String v = e < 0 ? "" : dec(kv.substring(e + 1));
                    r.q.put(dec(e < 0 ? kv : kv.substring(0, e)), v.equals("null") ? "" : v);
                }
            }
            String body = read(x.getRequestBody()).trim();
            if (body.startsWith("{")) {
                try {
                    r.body = JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // a body that is not JSON counts as empty
                }
            }
            JsonElement file = path.startsWith("/files/") ? ob(st, "files").get(path.substring(7)) : null;
            if (file != null) {  // a file the data names, served as is (text, or "base64:" bytes)
                byte[] fb = file.getAsString().startsWith("base64:") ? java.util.Base64.getDecoder().decode(file.getAsString().substring(7))
                        : file.getAsString().getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");  // URL.getContent() then gives the stream, as on Android
                x.sendResponseHeaders(200, fb.length);
                try (OutputStream os = x.getResponseBody()) {
                    os.write(fb);
                }
                return;
            }
            out = answer(r);
            if (out == null) {
                code = 404;
                out = "{}";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = "{}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int k; (k = in.read(buf)) > 0; ) bo.write(buf, 0, k);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The reply text for a request, or null for an unknown method. */
    synchronized String answer(Req r) {
        String env = ENV.get(r.m);
        if (env == null) return null;
        JsonObject res = new JsonObject();
        try {
            JsonObject data = call(r);
            if (env.equals("F")) {
                if (!data.has("Result")) res.addProperty("Result", 1);
            } else {
                res.add(env, env.equals("Res") ? o("Result", 1, "ErrorNumber", 0) : o("Result", 1));
            }
            for (Map.Entry<String, JsonElement> e : data.entrySet()) res.add(e.getKey(), e.getValue());
        } catch (RuntimeException e) {
            int n = e instanceof Err ? ((Err) e).n : GENERIC;
            if (!(e instanceof Err)) e.printStackTrace();
            res = env.equals("F") ? o("Result", 0, "ErrorNumber", n) : o(env, o("Result", 0, "ErrorNumber", n));
            if (env.equals("Res")) res.addProperty("ErrorNumber", n);
        }
        return GSON.toJson(res).replace("{server}", "http://127.0.0.1:" + getPort());  // URLs of the data's own files
    }

    // ---- store look-ups

    private JsonArray arr(String k) {
        return a(st, k);
    }

    private JsonObject device(String imei) {
        return imei.isEmpty() ? null : find(arr("devices"), "Imei", imei);
    }

    private JsonObject userNamed(String name) {
        for (JsonObject u : objs(arr("users"))) if (!name.isEmpty() && s(u, "user").equalsIgnoreCase(name)) return u;
        return null;
    }

    private JsonObject byAlias(String alias) {
        for (JsonObject u : objs(arr("users"))) if (!alias.isEmpty() && s(u, "alias").equalsIgnoreCase(alias)) return u;
        return null;
    }

    private JsonObject byProfile(int id) {
        return find(arr("users"), "IdProfile", String.valueOf(id));
    }

    private JsonObject owner(String imei) {
        for (JsonObject u : objs(arr("users"))) if (has(a(u, "devices"), imei)) return u;
        return null;
    }

    private JsonObject firstDevice(JsonObject u) {
        JsonArray ds = a(u, "devices");
        return ds.size() == 0 ? null : device(ds.get(0).getAsString());
    }

    private JsonObject auth(String user, String password) {
        JsonObject u = userNamed(user);
        if (u == null || !s(u, "password").equals(password)) throw new Err(LOGIN);
        return u;
    }

    private static int id(JsonObject u) {
        return n(u, "IdProfile");
    }

    private String nameOf(String list, String idKey, int id, String nameKey) {
        JsonObject x = find(list.startsWith("cat:") ? a(ob(st, "catprolev"), list.substring(4)) : arr(list), idKey, String.valueOf(id));
        return s(x, nameKey);
    }

    // ---- the methods

    private JsonObject call(Req r) {
        switch (r.m) {
            case "ValidateImei": {
                String im = r.p("imei");
                if (!im.matches("\\d{15}")) throw new Err(IMEI_FORMAT);
                JsonObject sk = find(arr("stock"), "Imei", im);
                if (sk == null || device(im) != null) throw new Err(IMEI_REFUSED);
                return o("Result", n(sk, "Validate"));
            }
            case "ListPrefix":
                return o("Prefix", arr("prefixes"));
            case "ListApns":
                return o("Apn", arr("apns"));
            case "ListMakesByVehType":
                return o("Makes", arr("makes"));
            case "ListModelsByMakeAndVehType": {
                JsonArray out = new JsonArray();
                for (JsonObject x : objs(arr("models"))) if (n(x, "IdMake") == num(r.p("makeId"))) out.add(x);
                return o("Models", out);
            }
            case "ListProfileOptions":
                return o("PrefixList", arr("prefixes"), "Makes", arr("makes"), "Models", arr("models"));
            case "ValidateDeviceByImei": {
                JsonObject d = device(r.p("imei"));
                if (d == null) throw new Err(IMEI_REFUSED);
                return o("IdMovil", n(d, "IdMovil"));
            }
            case "RequestPassword": {
                String key = r.p("paramType").equals("2") ? "email" : "user", v = r.p("param").trim();
                for (JsonObject u : objs(arr("users"))) {
                    if (!v.isEmpty() && s(u, key).equalsIgnoreCase(v)) {
                        arr("outbox").add(o("to", s(u, "email"), "user", s(u, "user"), "subject", "password reminder",
                                "language", r.p("language"), "date", now()));
                        return o();
                    }
                }
                throw new Err(LOGIN);
            }
            case "RegisterAppUserV2":
            case "RegisterAppUserOpenApp":
            case "RegisterImeiToUser":
                return register(r.m, ob(r.body, "userNew"), ob(r.body, "vehicleNew"), ob(r.body, "simNew"), s(r.body, "imei_old"));
            case "RegisterUser":
                return register(r.m, o("DeviceName", r.p("deviceName"), "Imei", r.p("imei"), "Msisdn", r.p("msisdn"),
                        "User", r.p("user"), "Password", r.p("password"), "Email", r.p("email")), new JsonObject(), new JsonObject(), "");
            default:
                break;
        }
        JsonObject u = auth(r.p("user", "Username"), r.p("password", "Password"));
        JsonObject res = userCall(r, u);
        return res != null ? res : deviceCall(r, u, deviceOf(r, u));
    }

    private JsonObject deviceOf(Req r, JsonObject u) {
        String im = r.p("imei");
        JsonObject d = device(im);
        if (d == null || !has(a(u, "devices"), im)) throw new Err(NOT_YOURS);
        return d;
    }

    /** Methods of the signed-in user that need no device; null for the others. */
    private JsonObject userCall(Req r, JsonObject u) {
        switch (r.m) {
            case "LoginAppV3": {
                String tok = r.p("deviceToken");
                if (!tok.isEmpty()) {
                    JsonArray ads = a(u, "appDevices");
                    JsonObject ad = find(ads, "DeviceToken", tok);
                    if (ad == null) {
                        ad = o("UserAppDeviceId", nextId(ads, "UserAppDeviceId"), "DeviceToken", tok, "PushReception", ads.size() == 0);
                        ads.add(ad);
                    }
                    put(ad, "DeviceDesc", r.p("deviceDesc"), "PlatformId", num(r.p("platformId")), "IdIdioma", LANGS.indexOf(r.p("language")) + 1);
                }
                put(u, "language", r.p("language"), "lastLogin", now());
                JsonObject d = firstDevice(u);
                return o("DeviceType", d == null ? 0 : n(d, "DeviceTypeId"));
            }
            case "ChangeEmail":
                if (!r.p("newEmail").contains("@")) throw new Err(GENERIC);
                put(u, "email", r.p("newEmail").trim());
                return o();
            case "ChangePassword":
                if (r.p("newPassword").isEmpty()) throw new Err(GENERIC);
                put(u, "password", r.p("newPassword"));
                return o();
            case "GetUserAppDevices":
                return o("Dev", a(u, "appDevices"));
            case "SetMainPushReceiver":
            case "DeleteUserAppDevice": {
                JsonArray ads = a(u, "appDevices");
                JsonObject ad = find(ads, "UserAppDeviceId", String.valueOf(num(r.p("userAppDeviceId"))));
                if (ad == null) throw new Err(GENERIC);
                if (r.m.equals("DeleteUserAppDevice")) remove(ads, ad);
                else for (JsonObject x : objs(ads)) put(x, "PushReception", x == ad);
                return o();
            }
            case "ListDevices": {
                JsonArray out = new JsonArray();
                for (JsonElement e : a(u, "devices")) {
                    JsonObject d = device(e.getAsString());
                    if (d != null) out.add(deviceOut(d));
                }
                return o("Dev", out);
            }
            case "ListIcons": {
                JsonElement l = ob(st, "icons").get(r.p("category"));
                return o("ListIcons", l == null ? new JsonArray() : l);
            }
            case "GetResultCampaignsApp":
                return o();
            case "GetPromo": {
                JsonObject p = ob(st, "promo");
                return o("PromoIconURL", s(p, "PromoIconURL"), "PromoURL", s(p, "PromoURL"), "Items", a(p, "Items"));
            }
            case "GetFriendCircleDetails":
            case "SetUserProfile":
            case "NewFriendRequest":
            case "SetFriendRequestState":
            case "SetShareLocationMode":
            case "UpdateFriendOptionsV2":
            case "DeleteFriend":
            case "GetSharedDevices":
                return friends(r, u);
            case "GetCatProLev": {
                JsonObject c = ob(st, "catprolev");
                return o("Categories", a(c, "Categories"), "Profiles", a(c, "Profiles"), "Levels", a(c, "Levels"));
            }
            case "GetNavigateImport":
            case "NavigateRoute":
            case "GetRoutes":
            case "GetDaysMyRoutes":
            case "AddRoute":
            case "UpdateRoute":
            case "DeleteRoute":
            case "GetRating":
            case "SetRating":
            case "AddFollower":
            case "DeleteFollower":
            case "GetFollower":
                return routes(r, u);
            default:
                return null;
        }
    }

    private JsonObject deviceOut(JsonObject d) {
        JsonObject v = d.has("vehicle") ? ob(d, "vehicle") : new JsonObject();
        return o("DeviceName", s(d, "DeviceName"), "DeviceTypeId", n(d, "DeviceTypeId"), "Imei", s(d, "Imei"),
                "Msisdn", s(d, "Msisdn"), "ComType", n(d, "ComType"),
                "Make", nameOf("makes", "IdMake", n(v, "IdMarca"), "MakeName"),
                "Model", nameOf("models", "IdModel", n(v, "IdModel"), "ModelName"),
                "MotionStatus", n(d, "MotionStatus"), "Battery", d(d, "Battery"), "SupplyVoltage", n(d, "SupplyVoltage"),
                "VoltageUpdateTime", s(d, "VoltageUpdateTime"), "LastPosition", pos(ob(d, "LastPosition")));
    }

    private JsonObject register(String m, JsonObject un, JsonObject vn, JsonObject sn, String imeiOld) {
        String name = s(un, "User").trim(), pw = s(un, "Password");
        JsonObject u = null;
        if (m.equals("RegisterImeiToUser")) {
            u = auth(name, pw);
        } else {
            if (name.isEmpty() || pw.isEmpty()) throw new Err(GENERIC);
            if (userNamed(name) != null) throw new Err(USER_EXISTS);
            if (byAlias(s(un, "AliasFriends").trim().isEmpty() ? name : s(un, "AliasFriends").trim()) != null) throw new Err(ALIAS_EXISTS);
        }
        boolean open = m.equals("RegisterAppUserOpenApp");
        String imei = s(un, "Imei");
        if (open) {
            for (int k = arr("devices").size(); device(imei = String.format("99%013d", k)) != null; k++) ;
        }
        JsonObject sk = open ? o("DeviceTypeId", 56, "Validate", 0, "TypeSim", 0) : find(arr("stock"), "Imei", imei);
        if (sk == null || device(imei) != null) throw new Err(IMEI_REFUSED);
        if (u == null) {
            String alias = s(un, "AliasFriends").trim();
            u = o("user", name, "password", pw, "email", s(un, "Email").trim(), "alias", alias.isEmpty() ? name : alias,
                    "IdProfile", nextId(arr("users"), "IdProfile"), "ShortProfileInfo", "", "ShareLocationEnabled", true,
                    "devices", new JsonArray(), "appDevices", new JsonArray(), "following", new JsonArray());
            arr("users").add(u);
        } else if (!imeiOld.isEmpty() && has(a(u, "devices"), imeiOld)) {
            remove(a(u, "devices"), new JsonPrimitive(imeiOld));
            remove(arr("devices"), device(imeiOld));
        }
        String msisdn = !s(sk, "Msisdn").isEmpty() ? s(sk, "Msisdn") : s(un, "Msisdn").replace(" ", "");
        if (msisdn.equals("0")) msisdn = "";
        JsonObject sim = o("Msisdn", msisdn, "IdApn", n(sn, "IdApn"), "Apn", sn.has("Apn") ? ob(sn, "Apn") : new JsonObject(),
                "TypeSim", n(sk, "TypeSim"), "PendingActivateSim", n(sk, "TypeSim") == 2 ? 1 : 0, "Status", 0);
        JsonObject plan = find(arr("plans"), "IdPlan", s(sk, "IdPlan"));
        if (plan != null) {
            long now = System.currentTimeMillis();
            put(sim, "IdPlan", n(plan, "IdPlan"), "SimActivationDate", fmt(now, TF), "SimExpirationDate", fmt(now + 86400000L * n(plan, "Days"), TF));
        }
        JsonObject d = o("Imei", imei, "IdMovil", nextId(arr("devices"), "IdMovil"), "DeviceName", s(un, "DeviceName").trim(),
                "DeviceTypeId", n(sk, "DeviceTypeId"), "Msisdn", msisdn, "ComType", n(sk, "Validate"), "MotionStatus", 0,
                "Battery", 100, "SupplyVoltage", 0, "VoltageUpdateTime", now(), "LastPosition", pos(o("GpsTime", now(), "GpsFix", 0, "Odometer", n(vn, "Kms"))),
                "settings", new JsonArray(), "events", new JsonArray(), "track", new JsonArray(), "trips", new JsonArray(),
                "credits", n(sk, "credits"), "alerts", new JsonArray(), "commands", new JsonArray(), "sim", sim);
        if (n(vn, "IdMarca") > 0) put(d, "vehicle", vehicle(vn));
        arr("devices").add(d);
        a(u, "devices").add(imei);
        if (!open) remove(arr("stock"), sk);
        return o("TypeSim", n(sim, "TypeSim"), "PendingActivateSim", n(sim, "PendingActivateSim"), "DeviceTypeId", n(d, "DeviceTypeId"), "Msisdn", msisdn);
    }

    private static JsonObject vehicle(JsonObject v) {
        return o("IdMarca", n(v, "IdMarca"), "IdModel", n(v, "IdModel"), "Cilindrada", n(v, "Cilindrada"), "Kms", n(v, "Kms"),
                "AnyVehiculo", n(v, "AnyVehiculo"), "CodiPais", s(v, "CodiPais"), "Cp", s(v, "Cp"));
    }

    // ---- devices, settings, SIM, vehicle, events, trips, races, alerts

    private JsonObject deviceCall(Req r, JsonObject u, JsonObject d) {
        JsonObject sim = ob(d, "sim");
        switch (r.m) {
            case "GetNotices": {
                JsonArray out = new JsonArray();
                if (n(d, "credits") <= 5) out.add(o("Typenotice", 1, "Valuenotice", String.valueOf(n(d, "credits"))));
                long exp = ms(s(sim, "SimExpirationDate"));
                if (exp > 0 && exp - System.currentTimeMillis() < 30 * 86400000L)
                    out.add(o("Typenotice", 2, "Valuenotice", s(sim, "IdPlan") + "|" + fmt(exp, "dd/MM/yyyy")));
                int asked = 0;
                for (JsonObject f : objs(arr("friends"))) if (n(f, "to") == id(u) && n(f, "state") == 0) asked++;
                if (asked > 0) out.add(o("Typenotice", 3, "Valuenotice", String.valueOf(asked)));
                return o("Noticesmovil", out);
            }
            case "GetAppAllDevSettings": {
                JsonArray set = a(d, "settings");
                if (set.size() == 0) {
                    if (!r.p("setDefaultsIfEmpty").equals("true")) throw new Err(NO_SETTINGS);
                    for (JsonObject x : defaults(d)) set.add(x);
                }
                JsonArray out = new JsonArray();
                for (JsonObject x : objs(set)) out.add(setting(x));
                return o("AllDevSet", out);
            }
            case "GetAppDevSettingByType": {
                String type = String.valueOf(num(r.p("configType")));
                JsonObject x = find(a(d, "settings"), "TipoConfiguracion", type);
                if (x == null) x = find(ja(defaults(d)), "TipoConfiguracion", type);
                JsonArray out = new JsonArray();
                out.add(setting(x != null ? x : o("TipoConfiguracion", num(type), "Activo", false, "Parameters", "")));
                return o("AllDevSet", out);
            }
            case "SetAppDevSettings":
            case "SetAppCustomSounds": {
                JsonElement e = r.body.get("dSettings");
                JsonArray in = new JsonArray();
                if (e != null && e.isJsonArray()) in = e.getAsJsonArray();
                else if (e != null && e.isJsonObject()) in.add(e);
                if (in.size() == 0) throw new Err(GENERIC);
                JsonArray set = a(d, "settings");
                for (JsonObject x : objs(in)) {
                    remove(set, find(set, "TipoConfiguracion", String.valueOf(n(x, "TipoConfiguracion"))));
                    set.add(setting(x));
                }
                return o();
            }
            case "SendGPRSmsg":
                if (r.p("msg").isEmpty()) throw new Err(GENERIC);
                a(d, "commands").add(o("msg", r.p("msg"), "date", now()));
                return o();
            case "ChangeDeviceName":
                if (r.p("newDeviceName").trim().isEmpty()) throw new Err(GENERIC);
                put(d, "DeviceName", r.p("newDeviceName").trim());
                return o();
            case "ChangeMsisdn": {
                String ms = r.p("newMsisdn").replace(" ", "");
                if (ms.isEmpty()) throw new Err(GENERIC);
                put(d, "Msisdn", ms);
                put(sim, "Msisdn", ms);
                return o();
            }
            case "GetSimWithOptions": {
                JsonObject apn = sim.has("Apn") && ob(sim, "Apn").size() > 0 ? ob(sim, "Apn") : find(arr("apns"), "IdApn", s(sim, "IdApn"));
                return o("SimInfo", o("Msisdn", s(d, "Msisdn"), "Apn", apn),
                        "ApnList", arr("apns"), "PrefixList", arr("prefixes"));
            }
            case "ChangeSim":
            case "ChangetypeSim": {
                JsonObject sn = ob(r.body, "simNew");
                String ms = s(sn, "Msisdn").replace(" ", "");
                if (ms.isEmpty()) throw new Err(GENERIC);
                put(sim, "Msisdn", ms, "IdApn", n(sn, "IdApn"), "Apn", ob(sn, "Apn"));
                put(d, "Msisdn", ms);
                if (r.m.equals("ChangetypeSim")) put(sim, "TypeSim", n(r.body, "typeSim"));
                return o();
            }
            case "ChangeSIMservice":
                put(sim, "Status", num(r.p("newStatus")));
                if (num(r.p("newStatus")) == 1) put(sim, "PendingActivateSim", 0);
                return o();
            case "GetSIMContractDetails": {
                JsonObject plan = find(arr("plans"), "IdPlan", s(sim, "IdPlan"));
                if (plan == null) throw new Err(NO_PLAN);
                long exp = ms(s(sim, "SimExpirationDate")), base = Math.max(exp, System.currentTimeMillis());
                int pending = (int) Math.max(0, (exp - System.currentTimeMillis()) / 86400000L);
                JsonArray alt = new JsonArray();
                for (JsonObject p : objs(arr("plans"))) {
                    if (p == plan || n(p, "IdGroupPlan") != n(plan, "IdGroupPlan")) continue;
                    alt.add(o("PlanName", s(p, "PlanName"), "IdProductWeb", n(p, "IdProductWeb"), "PendingDays", pending + n(p, "Days"),
                            "PlanDescription", s(p, "PlanDescription"), "Price", d(p, "Price"),
                            "SimActivationDate", s(sim, "SimActivationDate"), "SimExpirationDate", fmt(base + 86400000L * n(p, "Days"), TF),
                            "IdPlan", n(p, "IdPlan"), "IdGroupPlan", n(p, "IdGroupPlan")));
                }
                return o("CurrentPlan", o("IdGroupPlan", n(plan, "IdGroupPlan"), "IdPlan", n(plan, "IdPlan"), "PendingDays", pending,
                        "SimActivationDate", s(sim, "SimActivationDate"), "SimExpirationDate", s(sim, "SimExpirationDate")),
                        "PurchaseURL", s(st, "PurchaseURL"), "AlternativePlans", alt);
            }
            case "ChangeSIMplan": {
                JsonObject p = find(arr("plans"), "IdPlan", String.valueOf(num(r.p("new_idPlan"))));
                if (p == null || num(r.p("old_idPlan")) != n(sim, "IdPlan")) throw new Err(GENERIC);
                long base = Math.max(ms(s(sim, "SimExpirationDate")), System.currentTimeMillis());
                put(sim, "IdPlan", n(p, "IdPlan"), "SimExpirationDate", fmt(base + 86400000L * n(p, "Days"), TF));
                return o();
            }
            case "GetCredits":
                return o("NumCredits", n(d, "credits"), "PurchaseURL", s(st, "PurchaseURL"));
            case "GetVehicleProfile": {
                if (!d.has("vehicle") || ob(d, "vehicle").size() == 0) throw new Err(NO_VEHICLE);
                return o("Vehicle", put(vehicle(ob(d, "vehicle")), "IdMovil", n(d, "IdMovil")));
            }
            case "ChangeVehicleProfile": {
                JsonObject vn = ob(r.body, "vehicleNew");
                if (n(vn, "IdMarca") <= 0) throw new Err(GENERIC);
                put(d, "vehicle", vehicle(vn));
                return o();
            }
            case "AddUserPosition": {
                JsonObject p = ob(r.body, "pos");
                if (!p.has("Latitude") || !p.has("Longitude")) throw new Err(GENERIC);
                JsonObject np = put(pos(p), "Odometer", n(ob(d, "LastPosition"), "Odometer"));
                put(d, "LastPosition", np);
                a(d, "track").add(np);
                return o();
            }
            case "GetAvisosmovil":
                return o("TotalCreditos", n(d, "credits"), "AvisosMovil", a(d, "alerts"));
            case "UpdateAvisosMovil": {
                JsonArray in = a(ob(r.body, "avisos"), "AvisosMovil"), al = a(d, "alerts");
                if (in.size() == 0) throw new Err(GENERIC);
                for (JsonObject x : objs(in)) {
                    String ph = s(x, "Phone").replace(" ", "");
                    if (ph.isEmpty()) throw new Err(GENERIC);
                    remove(al, find(al, "Phone", ph));
                    if (a(x, "Events").size() > 0) al.add(o("Phone", ph, "DeviceTypeId", n(x, "DeviceTypeId"), "Events", a(x, "Events")));
                }
                return o();
            }
            default:
                return history(r, u, d);
        }
    }

    /** Settings a device gets when it has none and the app asks for defaults. */
    private static List<JsonObject> defaults(JsonObject d) {
        JsonObject p = ob(d, "LastPosition");
        String[][] t = {{"3", "11.5"}, {"4", "120"}, {"11", "1|0|5|8"}, {"42", "Alarm"}, {"43", "Output"}, {"47", ""},
            {"49", ""}, {"54", ""}, {"55", ""}, {"56", "0|" + d(p, "Longitude") + "|" + d(p, "Latitude") + "|500"},
            {"72", "5|1.6|EUR|0"}, {"75", "7"}};
        List<JsonObject> l = new ArrayList<>();
        for (String[] x : t) l.add(o("TipoConfiguracion", Integer.parseInt(x[0]), "Activo", false, "Parameters", x[1]));
        return l;
    }

    private static JsonObject setting(JsonObject x) {
        return o("TipoConfiguracion", n(x, "TipoConfiguracion"), "Activo", b(x, "Activo"), "Parameters", s(x, "Parameters"));
    }

    private JsonObject history(Req r, JsonObject u, JsonObject d) {
        switch (r.m) {
            case "ListNumEvents":
            case "ListFilteredEvents": {
                boolean all = r.m.equals("ListNumEvents");
                int filter = num(r.p("eventFilter")), k = num(r.p("num"));
                List<JsonObject> ev = between(a(d, "events"), all ? "" : r.p("startTime"), all ? "" : r.p("endTime"));
                if (filter != 0) ev.removeIf(e -> n(e, "EventCode") != filter);
                if (all && k > 0 && ev.size() > k) ev = ev.subList(ev.size() - k, ev.size());
                if (r.p("orderDesc").equals("true")) Collections.reverse(ev);
                JsonArray out = new JsonArray();
                for (JsonObject e : ev) out.add(o("EventCode", n(e, "EventCode"), "EventPosition", pos(ob(e, "EventPosition"))));
                return ev.isEmpty() ? o() : o("Ev", out); // no list when there are no events
            }
            case "DeleteEvent": {
                for (JsonObject e : objs(a(d, "events"))) {
                    if (t(e).equals(r.p("eventTime")) && n(e, "EventCode") == num(r.p("eventId"))) {
                        remove(a(d, "events"), e);
                        return o();
                    }
                }
                throw new Err(GENERIC);
            }
            case "GetRoute": {
                JsonArray out = new JsonArray();
                for (JsonObject p : between(a(d, "track"), r.p("startTime"), r.p("endTime"))) out.add(o("EventCode", 0, "EventPosition", pos(p)));
                if (out.size() == 0) throw new Err(NO_ROUTE);
                return o("Ev", out);
            }
            case "GetMyTripsList": {
                JsonArray trp = new JsonArray();
                double[] tot = new double[4];
                List<JsonObject> trips = objs(a(d, "trips"));
                trips.sort((x, y) -> s(x, "start").compareTo(s(y, "start")));
                for (JsonObject tr : trips) {
                    if (!within(s(tr, "start"), r.p("startTime"), r.p("endTime"))) continue;
                    JsonObject x = trip(d, tr);
                    trp.add(x);
                    String[] k = {"tripTime", "tripDistance", "tripCost", "tripFuel"};
                    for (int i = 0; i < 4; i++) tot[i] += d(x, k[i]);
                }
                return o("Trp", trp, "TotalizedTrp", o("tripTime", r2(tot[0]), "tripDistance", r2(tot[1]), "tripCost", r2(tot[2]),
                        "tripFuel", r2(tot[3]), "averageSpeed", r2(tot[0] > 0 ? tot[1] / (tot[0] / 60) : 0)));
            }
            case "GetDaysWithEvents": {
                TreeSet<String> days = new TreeSet<>();
                for (JsonObject e : objs(a(d, "events"))) days.add(t(e));
                for (JsonObject tr : objs(a(d, "trips"))) days.add(s(tr, "start"));
                TreeSet<String> out = new TreeSet<>();
                for (String x : days) if (x.length() >= 8) out.add(x.substring(0, 8));
                JsonArray res = new JsonArray();
                for (String x : out) res.add(x.substring(6, 8) + "/" + x.substring(4, 6) + "/" + x.substring(0, 4) + " 00:00:00");
                return o("Days", res);
            }
            default:
                return races(r, u, d);
        }
    }

    /** A trip's figures, worked out from the device's track and its fuel setting (72). */
    private JsonObject trip(JsonObject d, JsonObject tr) {
        List<JsonObject> pts = between(a(d, "track"), s(tr, "start"), s(tr, "end"));
        double km = 0;
        for (int i = 1; i < pts.size(); i++) km += km(pts.get(i - 1), pts.get(i));
        double min = (ms(s(tr, "end")) - ms(s(tr, "start"))) / 60000.0;
        JsonObject fuelSet = find(a(d, "settings"), "TipoConfiguracion", "72");
        String[] f = s(fuelSet, "Parameters").split("\\|");
        double fuel = km * dbl(f[0]) / 100, cost = fuel * (f.length > 1 ? dbl(f[1]) : 0);
        JsonObject a = pts.isEmpty() ? o("GpsTime", s(tr, "start")) : pts.get(0), b = pts.isEmpty() ? o("GpsTime", s(tr, "end")) : pts.get(pts.size() - 1);
        return o("tripTime", r2(min), "tripDistance", r2(km), "tripCost", r2(cost), "tripFuel", r2(fuel),
                "averageSpeed", r2(min > 0 ? km / (min / 60) : 0), "startLocation", place(a, s(tr, "startAddress")), "endLocation", place(b, s(tr, "endAddress")));
    }

    private static JsonObject place(JsonObject p, String address) {
        return o("Latitude", d(p, "Latitude"), "Longitude", d(p, "Longitude"), "address", address, "GpsTime", s(p, "GpsTime"),
                "GpsFix", p.has("GpsFix") ? n(p, "GpsFix") : 1);
    }

    private JsonObject races(Req r, JsonObject u, JsonObject d) {
        String imei = s(d, "Imei");
        JsonObject race = find(arr("races"), "IdEvent", String.valueOf(num(r.p("idEvent"))));
        JsonObject sub = race == null ? null : find(a(race, "subscribers"), "imei", imei);
        switch (r.m) {
            case "GetAvailableEvents":
            case "GetSubscribedEvents": {
                boolean mine = r.m.equals("GetSubscribedEvents");
                String from = mine ? r.p("date") : r.p("startdate"), to = mine ? "" : r.p("enddate");
                JsonArray out = new JsonArray();
                for (JsonObject x : objs(arr("races"))) {
                    JsonObject sb = find(a(x, "subscribers"), "imei", imei);
                    if (mine && sb == null) continue;
                    if (!from.isEmpty() && s(x, "EndDate").compareTo(from) < 0 || !to.isEmpty() && s(x, "StartDate").compareTo(to) > 0) continue;
                    JsonObject y = x.deepCopy();
                    y.remove("subscribers");
                    out.add(put(y, "RegisterEvent", sb == null ? 0 : 1, "CodeRegister", s(sb, "code"), "LocationShare", n(sb, "share")));
                }
                return o("Ev_history", out);
            }
            case "SubscribeToEvent":
                if (race == null || r.p("code").trim().isEmpty()) throw new Err(GENERIC);
                if (sub == null) a(race, "subscribers").add(sub = o("imei", imei, "share", 0));
                put(sub, "code", r.p("code").trim(), "date", r.p("date"));
                return o();
            case "UnsubscribeToEvent":
            case "SetEventLocationPermission":
                if (sub == null) throw new Err(GENERIC);
                if (r.m.equals("UnsubscribeToEvent")) remove(a(race, "subscribers"), sub);
                else put(sub, "share", num(r.p("sharelocation")));
                return o();
            case "GetEventCompetitors": {
                if (race == null) throw new Err(GENERIC);
                JsonArray out = new JsonArray();
                for (JsonObject x : objs(a(race, "subscribers"))) {
                    JsonObject od = device(s(x, "imei")), ow = owner(s(x, "imei"));
                    if (od == null || ow == null || od == d || n(x, "share") != 1) continue;
                    JsonObject p = ob(od, "LastPosition");
                    out.add(o("Alias", s(ow, "alias"), "Position", o("Latitude", d(p, "Latitude"), "Longitude", d(p, "Longitude"), "GpsTime", s(p, "GpsTime"))));
                }
                return o("Ev_competitors", out);
            }
            default:
                throw new Err(GENERIC);
        }
    }

    // ---- friends and the trust circle

    private JsonObject link(int me, int other) {
        for (JsonObject f : objs(arr("friends")))
            if (n(f, "from") == me && n(f, "to") == other || n(f, "from") == other && n(f, "to") == me) return f;
        return null;
    }

    private static JsonObject profile(JsonObject u) {
        return o("Alias", s(u, "alias"), "IdProfile", id(u), "ShareLocationEnabled", b(u, "ShareLocationEnabled"),
                "ShortProfileInfo", s(u, "ShortProfileInfo"));
    }

    private static JsonObject friendOut(JsonObject f, JsonObject u, JsonObject fu) {
        String mine = n(f, "from") == id(u) ? "from" : "to", theirs = mine.equals("from") ? "to" : "from";
        boolean myLoc = b(f, mine + "Location");
        return o("Locked", !myLoc || !b(f, theirs + "Location"), "LockedByMe", !myLoc, "LocationEnabled", myLoc,
                "VisibleOnMap", b(f, mine + "Visible"), "Profile", profile(fu));
    }

    private JsonObject friends(Req r, JsonObject u) {
        int me = id(u), fid = num(r.p("friendProfileId"));
        JsonObject f = link(me, fid);
        switch (r.m) {
            case "GetFriendCircleDetails":
            case "GetSharedDevices": {
                JsonArray rec = new JsonArray(), sent = new JsonArray(), fr = new JsonArray(), shared = new JsonArray();
                for (JsonObject x : objs(arr("friends"))) {
                    if (n(x, "from") != me && n(x, "to") != me) continue;
                    JsonObject fu = byProfile(n(x, "from") == me ? n(x, "to") : n(x, "from"));
                    if (fu == null) continue;
                    if (n(x, "state") != 1) {
                        (n(x, "from") == me ? sent : rec).add(o("Alias", s(fu, "alias"), "IdProfile", id(fu), "RequestDate", s(x, "date"), "State", n(x, "state")));
                        continue;
                    }
                    JsonObject out = friendOut(x, u, fu), fd = firstDevice(fu);
                    fr.add(out);
                    String theirs = n(x, "from") == me ? "to" : "from";
                    if (fd != null && b(out, "VisibleOnMap") && b(x, theirs + "Location") && b(fu, "ShareLocationEnabled"))
                        shared.add(o("Details", out, "Location", pos(ob(fd, "LastPosition"))));
                }
                if (r.m.equals("GetSharedDevices")) return o("Devices", shared);
                return o("MyProfile", profile(u), "ReceivedRequests", rec, "SentRequests", sent, "Friends", fr);
            }
            case "SetUserProfile": {
                JsonObject p = ob(r.body, "myProfile");
                String alias = s(p, "Alias").trim();
                if (alias.isEmpty()) throw new Err(GENERIC);
                JsonObject other = byAlias(alias);
                if (other != null && other != u) throw new Err(ALIAS_EXISTS);
                put(u, "alias", alias, "ShortProfileInfo", s(p, "ShortProfileInfo"), "ShareLocationEnabled", b(p, "ShareLocationEnabled"));
                return o();
            }
            case "NewFriendRequest": {
                JsonObject fu = byAlias(r.p("friendAlias").trim());
                if (fu == null) throw new Err(FRIEND_UNKNOWN);
                if (fu == u) throw new Err(FRIEND_SELF);
                if (link(me, id(fu)) != null) throw new Err(FRIEND_DUP);
                arr("friends").add(o("from", me, "to", id(fu), "state", 0, "date", fmt(System.currentTimeMillis(), "dd/MM/yyyy"),
                        "fromVisible", true, "fromLocation", true, "toVisible", true, "toLocation", true));
                return o();
            }
            case "SetFriendRequestState": {
                int type = num(r.p("requestType")), state = num(r.p("newState"));
                if (f == null || n(f, "state") != 0 || (type == 1) != (n(f, "from") == me)) throw new Err(GENERIC);
                if (type == 2 && state == 1) put(f, "state", 1);
                else remove(arr("friends"), f);
                return o();
            }
            case "SetShareLocationMode":
                put(u, "ShareLocationEnabled", r.p("enabled").equals("true"));
                return o();
            case "UpdateFriendOptionsV2": {
                if (f == null || n(f, "state") != 1) throw new Err(GENERIC);
                String mine = n(f, "from") == me ? "from" : "to";
                put(f, mine + "Visible", r.p("visibleOnMap").equals("true"), mine + "Location", r.p("locationEnabled").equals("true"));
                return o();
            }
            case "DeleteFriend":
                if (f == null) throw new Err(GENERIC);
                remove(arr("friends"), f);
                return o();
            default:
                throw new Err(GENERIC);
        }
    }

    // ---- routes, ratings, followers

    private boolean friendsWith(JsonObject u, JsonObject other) {
        JsonObject f = other == null ? null : link(id(u), id(other));
        return f != null && n(f, "state") == 1;
    }

    private JsonObject routes(Req r, JsonObject u) {
        JsonObject rt = find(arr("routes"), "IdRoute", String.valueOf(num(r.p("idRoute"))));
        JsonObject nav = ob(u, "navigate");
        if (nav.size() == 0) put(nav, "NumNavigate", 5, "NumImport", 5, "UsedNavigate", 0, "UsedImport", 0, "IdProfile", 1, "TypeImport", 1);
        String me = s(u, "user");
        switch (r.m) {
            case "GetNavigateImport":
                return o("NavigateImport", nav);
            case "NavigateRoute": {
                if (rt == null) throw new Err(NO_ROUTE);
                String k = r.p("type").equals("2") ? "Import" : "Navigate";
                if (n(nav, "Num" + k) != -1 && n(nav, "Used" + k) >= n(nav, "Num" + k)) throw new Err(GENERIC);
                put(nav, "Used" + k, n(nav, "Used" + k) + 1);
                return o();
            }
            case "GetRoutes": {
                JsonObject fl = ob(r.body, "filters");
                JsonArray out = new JsonArray();
                for (JsonObject x : objs(arr("routes"))) {
                    JsonObject ow = userNamed(s(x, "owner"));
                    boolean own = ow == u;
                    String alias = s(ow, "alias");
                    if (!own && n(x, "TypeVisibility") != 2 && !(n(x, "TypeVisibility") == 1 && friendsWith(u, ow))) continue;
                    if (n(fl, "RouteOwn") == 1 && !own || !s(fl, "Follower").isEmpty() && !alias.equalsIgnoreCase(s(fl, "Follower"))) continue;
                    if (!like(alias, s(fl, "Alias")) || !like(s(x, "NameRoute"), s(fl, "Name")) || !s(x, "DateRoute").startsWith(s(fl, "DateCreate"))) continue;
                    if (n(fl, "Category") > 0 && n(fl, "Category") != n(x, "IdCategory") || n(fl, "LevelRoute") > 0 && n(fl, "LevelRoute") != n(x, "IdLevel")) continue;
                    if (d(fl, "TotalDist") > 0 && d(x, "TotalKms") > d(fl, "TotalDist") || d(fl, "TotalTime") > 0 && d(x, "TotalTime") > d(fl, "TotalTime")) continue;
                    if (d(fl, "Dist") > 0 && (d(fl, "Latitude") != 0 || d(fl, "Longitude") != 0)
                            && km(d(fl, "Latitude"), d(fl, "Longitude"), d(x, "InitialLat"), d(x, "InitialLon")) > d(fl, "Dist")) continue;
                    out.add(routeOut(x, u, ow));
                }
                return o("DataRoutes", out);
            }
            case "GetDaysMyRoutes": {
                TreeSet<String> days = new TreeSet<>();
                for (JsonObject x : objs(arr("routes"))) {
                    String dr = s(x, "DateRoute");
                    if (s(x, "owner").equals(me) && dr.length() >= 8) days.add(dr.substring(0, 4) + "/" + dr.substring(4, 6) + "/" + dr.substring(6, 8));
                }
                return o("Days", ja(days));
            }
            case "AddRoute": {
                JsonObject src = ob(r.body, "Route");
                if (s(src, "NameRoute").trim().isEmpty() || a(src, "Track").size() == 0) throw new Err(GENERIC);
                JsonObject x = src.deepCopy();
                x.remove("InitialTrack");
                put(x, "IdRoute", nextId(arr("routes"), "IdRoute"), "owner", me, "ratings", new JsonArray());
                arr("routes").add(x);
                return o();
            }
            case "UpdateRoute": {
                JsonObject src = ob(r.body, "Route");
                rt = find(arr("routes"), "IdRoute", String.valueOf(n(src, "IdRoute")));
                if (rt == null) throw new Err(NO_ROUTE);
                if (!s(rt, "owner").equals(me)) throw new Err(NOT_YOURS);
                // the form's fields; the figures worked out from the track (TotalTime, TimeCirc, TimeStop) stay
                for (Map.Entry<String, JsonElement> e : src.entrySet())
                    if (!e.getKey().matches("IdRoute|TotalTime|TimeCirc|TimeStop")) rt.add(e.getKey(), e.getValue());
                return o();
            }
            case "DeleteRoute":
                if (rt == null) throw new Err(NO_ROUTE);
                if (!s(rt, "owner").equals(me)) throw new Err(NOT_YOURS);
                remove(arr("routes"), rt);
                return o();
            case "GetRating":
            case "SetRating": {
                if (rt == null) throw new Err(NO_ROUTE);
                JsonArray rs = a(rt, "ratings");
                JsonObject mine = find(rs, "user", me);
                if (r.m.equals("SetRating")) {
                    if (mine == null) rs.add(mine = o("user", me));
                    put(mine, "value", dbl(r.p("valueRating")), "run", num(r.p("routeRun")));
                    return o();
                }
                double sum = 0;
                for (JsonObject x : objs(rs)) sum += d(x, "value");
                return o("DataRating", o("isRating", mine == null ? 0 : 1, "NumberRating", rs.size(), "AverageRating", r2(rs.size() == 0 ? 0 : sum / rs.size())));
            }
            case "AddFollower":
            case "DeleteFollower": {
                JsonObject fu = byAlias(r.p("alias").trim());
                JsonArray fo = a(u, "following");
                if (fu == null) throw new Err(FRIEND_UNKNOWN);
                if (fu == u) throw new Err(FRIEND_SELF);
                for (int i = fo.size() - 1; i >= 0; i--) if (fo.get(i).getAsString().equalsIgnoreCase(s(fu, "alias"))) fo.remove(i);
                if (r.m.equals("AddFollower")) fo.add(s(fu, "alias"));
                return o();
            }
            case "GetFollower": {
                JsonArray out = new JsonArray();
                for (JsonElement e : a(u, "following")) out.add(o("AliasFollow", e.getAsString()));
                return o("DataFollower", out);
            }
            default:
                throw new Err(GENERIC);
        }
    }

    private JsonObject routeOut(JsonObject rt, JsonObject u, JsonObject ow) {
        JsonObject x = rt.deepCopy();
        x.remove("owner");
        x.remove("ratings");
        List<JsonObject> tr = objs(a(x, "Track"));
        double max = tr.isEmpty() ? 0 : -1e9, min = tr.isEmpty() ? 0 : 1e9, up = 0, down = 0;
        for (int i = 0; i < tr.size(); i++) {
            double al = d(tr.get(i), "Altitude");
            max = Math.max(max, al);
            min = Math.min(min, al);
            if (i > 0) {
                double diff = al - d(tr.get(i - 1), "Altitude");
                if (diff > 0) up += diff;
                else down -= diff;
            }
        }
        JsonArray rs = a(rt, "ratings");
        double sum = 0;
        for (JsonObject y : objs(rs)) sum += d(y, "value");
        JsonObject mine = find(rs, "user", s(u, "user"));
        JsonObject veh = ow == null || firstDevice(ow) == null ? new JsonObject() : ob(firstDevice(ow), "vehicle");
        return put(x, "DateRoute", fmt(ms(s(rt, "DateRoute")), "dd/MM/yyyy HH:mm:ss"), "DatePublication", fmt(ms(s(rt, "DatePublication")), "dd/MM/yyyy HH:mm:ss"),
                "Alias", s(ow, "alias"), "Marca", nameOf("makes", "IdMake", n(veh, "IdMarca"), "MakeName"),
                "Modelo", nameOf("models", "IdModel", n(veh, "IdModel"), "ModelName"),
                "Category", nameOf("cat:Categories", "IdCategory", n(rt, "IdCategory"), "NameCategory"),
                "Profile", nameOf("cat:Profiles", "IdProfile", n(rt, "IdProfile"), "NameProfile"),
                "Level", nameOf("cat:Levels", "IdLevel", n(rt, "IdLevel"), "NameLevel"),
                "OwnRoute", ow == u ? 1 : 0, "NumPos", tr.size(), "MaxAltitude", max, "MimAltitude", min, "PositiveSlope", r2(up),
                "NegativeSlope", r2(down), "TotalTimeCirc", d(rt, "TimeCirc"), "TotalTimeStop", d(rt, "TimeStop"),
                "AverageRating", r2(rs.size() == 0 ? 0 : sum / rs.size()), "NumberRating", rs.size(), "UserRating", mine == null ? 0 : n(mine, "value"));
    }
}
