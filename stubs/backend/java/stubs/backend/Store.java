// Stand-in for the app's back end: the in-memory state (users, places, trips, coupons, cards, agreements...) and its seed data.
package stubs.backend;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the back end knows. Plain public fields so tests can read and set them. */
public final class Store {

    public static final class User {
        public int id;
        public String phone, name, email, password, fid;
        public boolean active;
        public String activationCode, recoveryCode;   // null once used
        public int balance;
        public final List<Move> moves = new ArrayList<>();
        public boolean openpayClient;                  // registroCliente done
        public final List<Card> cards = new ArrayList<>();
        public final Map<String, Integer> couponUses = new LinkedHashMap<>(); // coupon code -> times used
    }

    public static final class Move { public String date, description; public double amount, balance; }

    public static final class Card { public String token, number, deviceSessionId; }

    /** A favourite (tipo as sent) or a recent address (tipo "Recurrentes"). */
    public static final class Address {
        public int id;
        public String phone, name, type, description, street, district, extNumber, intNumber;
        public double lat, lng;
    }

    public static final class Unit {
        public int number;          // "taxi"
        public int category;        // 21, 19 or 12
        public String plates, model, driver, driverPhone;
        public double lat, lng;
        public float course;
        public Integer tripId;      // trip it carries or drives to; null = free
        public Integer queuedTripId; // trip that waits for it (status 11)
    }

    public static final class Trip {
        public int id;              // idReserva
        public int idd;             // despacho
        public String phone;
        public int req, convenioId;
        public int status = 4;      // 4, 5, 12, 6, 11 active; 1 cancelled; 0 finished
        public boolean closed;      // true once it no longer shows in get_current_services
        public int polls;           // polls spent in the current status
        public double lat, lng, lat2, lng2;   // pickup, destination
        public double stopLat, stopLng;       // status 11: where the unit drops its previous passenger
        public String obs, originStreet, originNumber, originInterior, destStreet, destNumber, destInterior, tea;
        public String scheduledFor;  // fechaAbordo "yyyyMMdd HH:mm" or null
        public long created = System.currentTimeMillis();
        public Integer unit;         // unit number
        public String payment = "Efectivo", cardToken;
        public double tip, fare;
        public String coupon;
        public double couponAmount;
        public String shareCode;
        public int rating;
        public String ratingComment;
        public int cancelReason;
        public String cancelComment;
        public boolean invoiced;     // its invoice page was issued
    }

    public static final class ChatMessage { public boolean fromDriver; public String text, date; }

    public static final class Coupon {
        public String code, description, expires; // expires "yyyy-MM-dd"
        public double amount;
        public int uses;            // uses allowed per user
        public String owner;        // phone of the user whose own code this is; null = public coupon
    }

    public static final class Agreement {
        public int id;
        public String name, code, admin;      // admin = phone
        public int acceptDay = 1, acceptHour = 1;
        public final Map<String, String> members = new LinkedHashMap<>();  // phone -> date joined
        public final Map<String, String> requests = new LinkedHashMap<>(); // phone -> date asked
    }

    public static final class Notification {
        public int id;
        public String phone;        // null = for everybody
        public String date, title, text;
        public boolean important;
    }

    public static final class Report {
        public String phone, comment, date, email, sec, problemId;
        public int despacho;
    }

    public static final class Tariff {
        public int id;
        public double base, perKm, perMin, minimum;
        public String name, type;
        Tariff(int id, double base, double perKm, double perMin, double minimum, String name, String type) {
            this.id = id; this.base = base; this.perKm = perKm; this.perMin = perMin; this.minimum = minimum;
            this.name = name; this.type = type;
        }
    }

    public static final class Place {
        public String title, street, houseNumber, district, city, state, postalCode, country;
        public double lat, lng;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Address> favourites = new ArrayList<>();
    public final List<Address> recents = new ArrayList<>();
    public final List<Trip> trips = new ArrayList<>();
    public final List<Trip> scheduled = new ArrayList<>();
    public final Map<Integer, List<ChatMessage>> chats = new LinkedHashMap<>(); // by despacho (idd)
    public final List<Coupon> coupons = new ArrayList<>();
    public final List<Agreement> agreements = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, Integer> appReviews = new LinkedHashMap<>(); // phone -> androidReviewResponse answer
    public final List<Unit> fleet = new ArrayList<>();
    public final List<Tariff> tariffs = new ArrayList<>();
    public final Map<Integer, String> reasons = new LinkedHashMap<>();
    public final Map<Integer, String> problems = new LinkedHashMap<>();
    public final List<Place> places = new ArrayList<>();
    /** get_WaitingTime: poll counts tC (cancel button), tCC (call centre), tME (cancel alert); r reload seconds. */
    public final Map<String, Integer> waitTimes = new LinkedHashMap<>();

    // Dispatch simulation knobs.
    public int searchPolls = 1;      // polls a trip stays in 4 before a unit is looked for
    public int legPolls = 2;         // polls a unit needs for each leg (to the pickup, the stop, the destination)
    public int cancelledPolls = 3;   // polls a trip cancelled by the system (status 1) still shows
    public int scheduleLeadMinutes = 15; // a scheduled trip becomes a live one this long before its time
    public double speedKmh = 25;     // plain city speed
    public double serviceRadiusKm = 60; // getTarifas2 answers [] farther than this from the city
    public int baseTariffId = 27;    // getTarifaBase, voucher quotes
    public String referralAmount = "50"; // get_precio_cupon, value of a user's own code
    public double centerLat = 19.4326, centerLng = -99.1332; // replaced by the places' centre

    public int nextUserId = 1, nextAddressId = 1, nextTripId = 1001, nextDespacho = 50001, nextNotificationId = 1;

    public Store() {
        loadPlaces();
        waitTimes.put("tC", 3); waitTimes.put("tCC", 5); waitTimes.put("tME", 10); waitTimes.put("r", 5);
        waitTimes.put("rWT", 20); waitTimes.put("u", 10); waitTimes.put("SA", 1); waitTimes.put("PPA", 1);
        tariffs.add(new Tariff(21, 35, 9.5, 2.5, 60, "wigoBlack", "Ejecutivo"));
        tariffs.add(new Tariff(19, 28, 7.5, 2.0, 45, "wigoBlue", "Confort"));
        tariffs.add(new Tariff(12, 13.1, 6.2, 1.5, 35, "Taxitel", "Taxi"));
        tariffs.add(new Tariff(27, 13.1, 6.2, 1.5, 35, "Cualquiera", "Cualquier unidad"));
        unit(101, 21, "TXA-101-A", "Toyota Camry 2022", "Carlos Méndez", 0.004, 0.003);
        unit(102, 21, "TXA-102-A", "Toyota Camry 2021", "Ana Ruiz", -0.006, 0.002);
        unit(201, 19, "TXB-201-B", "Nissan Sentra 2021", "Laura Jiménez", 0.002, -0.005);
        unit(202, 19, "TXB-202-B", "Nissan Sentra 2022", "Jorge Salas", -0.003, -0.004);
        unit(301, 12, "TXC-301-C", "Nissan Versa 2020", "Miguel Torres", 0.007, -0.001);
        unit(302, 12, "TXC-302-C", "Nissan Versa 2019", "Rosa Castillo", -0.001, 0.008);
        unit(303, 12, "TXC-303-C", "Chevrolet Aveo 2020", "Luis Herrera", 0.010, 0.006);
        reasons.put(110, "El conductor tarda demasiado");
        reasons.put(111, "Cambié de planes");
        reasons.put(112, "Pedí el servicio por error");
        reasons.put(113, "El conductor me pidió cancelar");
        reasons.put(114, "Otro motivo");
        problems.put(1, "Cobro incorrecto");
        problems.put(2, "Objeto olvidado");
        problems.put(3, "Conducta del conductor");
        problems.put(4, "Problema con la aplicación");
        problems.put(5, "Otro");
        coupon("TAXI50", 50, 3, "2030-12-31", "$50 de descuento en tus próximos viajes");
        coupon("BIENVENIDA", 30, 1, "2030-12-31", "$30 en tu primer viaje");
        coupon("VENCIDO10", 10, 1, "2020-01-31", "Promoción terminada");
        Agreement a = new Agreement();
        a.id = 1; a.name = "Empresa Demo"; a.code = "CONV100"; a.admin = "5550001000";
        agreements.add(a);
        notice("Bienvenido", "Gracias por viajar con nosotros.", false);
        notice("Nuevas tarifas", "Consulta las tarifas de cada categoría antes de pedir tu viaje.", true);
    }

    private void unit(int number, int category, String plates, String model, String driver, double dLat, double dLng) {
        Unit u = new Unit();
        u.number = number; u.category = category; u.plates = plates; u.model = model; u.driver = driver;
        u.driverPhone = "555100" + number; u.lat = centerLat + dLat; u.lng = centerLng + dLng;
        fleet.add(u);
    }

    private void coupon(String code, double amount, int uses, String expires, String description) {
        Coupon c = new Coupon();
        c.code = code; c.amount = amount; c.uses = uses; c.expires = expires; c.description = description;
        coupons.add(c);
    }

    private void notice(String title, String text, boolean important) {
        Notification n = new Notification();
        n.id = nextNotificationId++; n.title = title; n.text = text; n.important = important; n.date = "2024-01-15";
        notifications.add(n);
    }

    /** Reads the class-path resource /here-places.tsv shared with the HERE stand-in; its centre becomes the city centre. */
    private void loadPlaces() {
        try (InputStream in = Store.class.getResourceAsStream("/here-places.tsv")) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line = r.readLine(); // header
            while ((line = r.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 10) continue;
                Place p = new Place();
                p.title = f[0]; p.lat = Double.parseDouble(f[1].trim()); p.lng = Double.parseDouble(f[2].trim());
                p.street = f[3]; p.houseNumber = f[4]; p.district = f[5]; p.city = f[6]; p.state = f[7];
                p.postalCode = f[8]; p.country = f[9];
                places.add(p);
            }
        } catch (Exception e) {
            System.out.println("[backend] cannot read /here-places.tsv: " + e);
        }
        if (!places.isEmpty()) {
            double la = 0, ln = 0;
            for (Place p : places) { la += p.lat; ln += p.lng; }
            centerLat = la / places.size(); centerLng = ln / places.size();
        }
    }

    // ---- look-ups and plain geometry ----

    public Tariff tariff(int id) {
        for (Tariff t : tariffs) if (t.id == id) return t;
        return null;
    }

    public Unit unit(Integer number) {
        if (number != null) for (Unit u : fleet) if (u.number == number) return u;
        return null;
    }

    /** A trip (live, finished or scheduled) by its idReserva or its despacho. */
    public Trip trip(int anyId) {
        for (List<Trip> list : List.of(trips, scheduled))
            for (Trip t : list) if (t.id == anyId || t.idd == anyId) return t;
        return null;
    }

    public Place nearestPlace(double lat, double lng) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            double d = km(lat, lng, p.lat, p.lng);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    public static String categoryName(int category) {
        return category == 21 ? "wigoBlack" : category == 19 ? "wigoBlue" : category == 12 ? "Taxitel" : "Cualquiera";
    }

    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public double minutes(double km) { return km / speedKmh * 60.0; }

    public static float bearing(double lat1, double lng1, double lat2, double lng2) {
        double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** Base + per km + per minute, at least the minimum, rounded to cents. */
    public double price(Tariff t, double km) {
        double p = t.base + t.perKm * km + t.perMin * minutes(km);
        return Math.round(Math.max(p, t.minimum) * 100) / 100.0;
    }
}
