// Stand-in for the app's back end: one method per endpoint the app calls, answering from the Store.
package stubs.backend;

import stubs.backend.Store.Address;
import stubs.backend.Store.Agreement;
import stubs.backend.Store.Card;
import stubs.backend.Store.ChatMessage;
import stubs.backend.Store.Coupon;
import stubs.backend.Store.Move;
import stubs.backend.Store.Notification;
import stubs.backend.Store.Place;
import stubs.backend.Store.Report;
import stubs.backend.Store.Tariff;
import stubs.backend.Store.Trip;
import stubs.backend.Store.Unit;
import stubs.backend.Store.User;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Supplier;

final class Api {

    /** An HTML answer (the invoice page). */
    static final class Html {
        final String text;
        Html(String text) { this.text = text; }
    }

    private final Store st;
    private final Supplier<String> baseUrl;
    private final Random random = new Random();

    Api(Store store, Supplier<String> baseUrl) {
        this.st = store;
        this.baseUrl = baseUrl;
    }

    /** The answer for a path and its merged fields, or null for an unknown path or action. */
    Object answer(String path, Map<String, String> p) {
        if (path.endsWith("/revgeocode")) return revgeocode(s(p, "at"));
        if (path.endsWith("/autofactura")) return invoicePage(i(p, "ID"));
        String file = path.endsWith("/app/api/wigo.php") ? "wigo" : path.endsWith("/core/lib/cupones.php") ? "cupones"
                : path.endsWith("/core/lib/openpayjson.php") ? "openpay" : path.endsWith("/core/chatCliente.php") ? "chat" : "";
        switch (file + ":" + s(p, "action")) {
            // account
            case "wigo:register": return register(p, false);
            case "wigo:fb_registro": return register(p, true);
            case "wigo:activacion": return activate(s(p, "telefono"), s(p, "token"));
            case "wigo:reenvioactivacion": return resendActivation(s(p, "telefono"));
            case "wigo:recuperar_contrasena": return requestRecovery(s(p, "telefono"));
            case "wigo:set_contrasena": return setPassword(s(p, "telefono"), s(p, "contrasena"), s(p, "token"));
            case "wigo:login": return login(user(s(p, "telefono")), s(p, "contrasena"), false);
            case "wigo:fb_login": return login(userByFid(s(p, "FID")), null, true);
            case "wigo:set_datosgenerales": return editProfile(s(p, "telefono"), s(p, "nombre"), s(p, "correo"));
            case "wigo:getSaldo": return balance(s(p, "telefono"));
            case "wigo:getLastMoves": return moves(s(p, "telefono"));
            case "wigo:androidReviewResponse": return review(i(p, "response"), s(p, "t"));
            // places
            case "wigo:getAddrFavs": return addressList(st.favourites, s(p, "telefono"));
            case "wigo:getLastSources": return addressList(st.recents, s(p, "telefono"));
            case "wigo:saveNewAddr": return saveAddress(p, 0);
            case "wigo:editAddr": return saveAddress(p, i(p, "id"));
            case "wigo:deleteAddr": return deleteAddress(i(p, "id"), s(p, "telefono"));
            case "wigo:get_direcciones_android": return streets(s(p, "nombre"));
            // trips
            case "wigo:get_WaitingTime": return st.waitTimes;
            case "cupones:getTarifaBase": return tariffJson(st.tariff(st.baseTariffId));
            case "cupones:getTarifas2": return tariffs(d(p, "latitud"), d(p, "longitud"));
            case "wigo:get_unidades": return nearCars(i(p, "req"), d(p, "lat"), d(p, "lng"));
            case "wigo:distance_matrix": return waitTime(i(p, "req"), d(p, "lat"), d(p, "lng"));
            case "wigo:simple_distance": return simpleDistance(d(p, "lat"), d(p, "lng"), d(p, "lat2"), d(p, "lng2"));
            case "wigo:distancia": return eta(p);
            case "wigo:cotizaServicio": return quote(p);
            case "wigo:set_servicio_gps": return createTrip(p);
            case "wigo:get_current_services": return currentServices(s(p, "telefono"));
            case "wigo:get_current_service_code": return followTrip(s(p, "codigo"));
            case "wigo:getCodeDespacho": return shareCode(i(p, "despacho"));
            case "wigo:get_razones": return idNames(st.reasons);
            case "wigo:cancel_service": return cancelService(i(p, "id"), i(p, "rz"), s(p, "observaciones"));
            case "wigo:get_servicio_terminado": return tripOutcome(i(p, "id"));
            case "wigo:get_datos_finalizada": return endData(st.trip(i(p, "id")));
            case "wigo:set_calificacion": return rate(i(p, "id"), s(p, "obs"), i(p, "calificacion"));
            case "wigo:getServiciosProgramados": return scheduledTrips(s(p, "telefono"));
            case "wigo:getNotificaciones": return notifications(s(p, "telefono"));
            case "chat:info_android": return chat(i(p, "despacho"));
            case "chat:enviaMensaje": return sendMessage(i(p, "despacho"), "1".equals(s(p, "esDeChofer")), s(p, "mensaje"));
            // history and reports
            case "wigo:get_historial": return history(s(p, "telefono"));
            case "wigo:get_url_autofactura": return invoice(i(p, "ID"));
            case "wigo:getProblematicas": return idNames(st.problems);
            case "wigo:addReport": return addReport(p);
            // coupons and codes
            case "cupones:validaCupon": return List.of(couponCheck(s(p, "idcliente"), s(p, "cupon"), null));
            case "cupones:registraServicioCupon": return List.of(couponCheck(s(p, "idcliente"), s(p, "cupon"), s(p, "ID_Reserva")));
            case "cupones:registraCupon": return List.of(ownCode(s(p, "idcliente")));
            case "cupones:serviciosRedimidos": return List.of(redeemed(s(p, "idcliente")));
            case "wigo:get_precio_cupon": return m("p", st.referralAmount);
            case "wigo:getCuponesActivos": return activeCoupons(s(p, "telefono"));
            // cards
            case "openpay:registroCliente": return openpayClient(s(p, "nombre"), s(p, "email"), s(p, "telefono"));
            case "openpay:registraTarjeta": return addCard(s(p, "idcliente"), s(p, "token_id"), s(p, "deviceSessionId"));
            case "openpay:listaTarjetas": return cards(s(p, "idCliente"));
            case "openpay:borrarTarjeta": return deleteCard(s(p, "idcliente"), s(p, "token_id"));
            case "openpay:peparaPagoTarjeta":
            case "openpay:cambiaTC": return payByCard(s(p, "token_id"), i(p, "idReserva"));
            case "openpay:cambiaFormaPagoEfectivo": return payCash(i(p, "idReserva"));
            case "openpay:generaPropina": return tip(i(p, "idDespacho"), d(p, "cantidad"));
            // company agreements
            case "wigo:verificaUsuarioConvenio": return verifyAgreement(s(p, "telefono"));
            case "wigo:listaUsuariosConvenio": return agreementUsers(s(p, "telefono"));
            case "wigo:peticionUsuarioConvenio": return askToJoin(s(p, "telefono"), s(p, "codigoConvenio"));
            case "wigo:agregarUsuario": return addMember(s(p, "telefono"), s(p, "telefonoAdmin"));
            case "wigo:borrarUsuario": return removeMember(s(p, "telefono"), s(p, "telefonoAdmin"));
            case "wigo:aceptaPeticionUsuarioConvenio": return acceptRequest(s(p, "telefono"), s(p, "telefonoAdmin"));
            case "wigo:rechazaPeticionUsuarioConvenio": return rejectRequest(s(p, "telefono"), s(p, "telefonoAdmin"));
            default: return null;
        }
    }

    // ================= account =================

    private Object register(Map<String, String> p, boolean facebook) {
        String phone = s(p, "telefono"), name = s(p, "nombre"), email = s(p, "correo");
        String password = s(p, facebook ? "password" : "contrasena"), fid = facebook ? s(p, "FID") : null;
        if (phone.isEmpty() || name.isEmpty() || email.isEmpty() || password.isEmpty() || (facebook && fid.isEmpty()))
            return modelBase(false, 0);
        if (st.users.containsKey(phone) || (facebook && userByFid(fid) != null)) return modelBase(false, 1);
        User u = new User();
        u.id = st.nextUserId++; u.phone = phone; u.name = name; u.email = email; u.password = password; u.fid = fid;
        st.users.put(phone, u);
        issueActivation(u);
        return modelBase(true, 0);
    }

    private void issueActivation(User u) {
        u.activationCode = String.valueOf(1000 + random.nextInt(9000));
        System.out.println("[backend] activation code for " + u.phone + ": " + u.activationCode);
    }

    private Object activate(String phone, String token) {
        User u = user(phone);
        if (u == null) return modelBase(false, 0);
        if (u.active || u.activationCode == null) return modelBase(false, 2);
        if (!u.activationCode.equals(token)) return modelBase(false, 0);
        u.active = true;
        u.activationCode = null;
        return modelBase(true, 0);
    }

    private Object resendActivation(String phone) {
        User u = user(phone);
        if (u == null) return modelBase(false, 0);
        if (u.active) return modelBase(false, 2);
        issueActivation(u);
        return modelBase(true, 0);
    }

    private Object requestRecovery(String phone) {
        User u = user(phone);
        if (u == null) return modelBase(false, 0);
        u.recoveryCode = String.valueOf(1000 + random.nextInt(9000));
        System.out.println("[backend] recovery code for " + u.phone + ": " + u.recoveryCode);
        return modelBase(true, 0);
    }

    private Object setPassword(String phone, String password, String token) {
        User u = user(phone);
        if (u == null || u.recoveryCode == null || !u.recoveryCode.equals(token) || password.isEmpty())
            return modelBase(false, 0);
        u.password = password;
        u.recoveryCode = null;
        return modelBase(true, 0);
    }

    private Object login(User u, String password, boolean facebook) {
        if (u == null || !u.active || (!facebook && !u.password.equals(password))) return m("success", false);
        return m("success", true, "correo", u.email, "nombre", u.name, "telefono", u.phone);
    }

    private Object editProfile(String phone, String name, String email) {
        User u = user(phone);
        if (u == null) return result(false, "Usuario no registrado");
        if (name.isEmpty() || email.isEmpty()) return result(false, "Faltan datos");
        u.name = name;
        u.email = email;
        return result(true, "Datos actualizados");
    }

    private Object balance(String phone) {
        User u = user(phone);
        if (u == null) return m("success", false, "code", 1, "message", "Usuario no registrado");
        return m("success", true, "code", 0, "data", m("Saldo", u.balance));
    }

    private Object moves(String phone) {
        User u = user(phone);
        if (u == null) throw new IllegalArgumentException("Usuario no registrado");
        List<Object> data = new ArrayList<>();
        for (int k = u.moves.size() - 1; k >= 0; k--) {
            Move mv = u.moves.get(k);
            data.add(m("Fecha", mv.date, "Descripcion", mv.description, "Monto", money(mv.amount), "Saldo", mv.balance));
        }
        return list(data, "Sin movimientos");
    }

    private Object review(int response, String phone) {
        if (phone.isEmpty()) return result(false, "Falta el usuario");
        st.appReviews.put(phone, response);
        return result(true, "Gracias por tu opinión");
    }

    // ================= places =================

    private Object addressList(List<Address> from, String phone) {
        List<Object> data = new ArrayList<>();
        for (Address a : from) if (phone.equals(a.phone)) data.add(addressJson(a));
        if (from == st.recents) Collections.reverse(data);
        return list(data, "Sin direcciones");
    }

    private Object saveAddress(Map<String, String> p, int id) {
        String phone = s(p, "telefono"), name = s(p, "nombre"), street = s(p, "calle");
        double lat = d(p, "latitud"), lng = d(p, "longitud");
        if (user(phone) == null) return base(false, 2, "Usuario no registrado");
        if (name.isEmpty() || street.isEmpty() || (lat == 0 && lng == 0)) return base(false, 2, "Faltan datos de la dirección");
        Address a = null;
        if (id != 0) {
            for (Address x : st.favourites) if (x.id == id && phone.equals(x.phone)) a = x;
            if (a == null) return base(false, 1, "La dirección no existe");
        }
        for (Address x : st.favourites)
            if (x != a && phone.equals(x.phone) && (name.equalsIgnoreCase(x.name) || Store.km(x.lat, x.lng, lat, lng) < 0.02))
                return base(false, 3, "La dirección ya está guardada");
        if (a == null) {
            a = new Address();
            a.id = st.nextAddressId++;
            a.phone = phone;
            st.favourites.add(a);
        }
        a.name = name; a.type = s(p, "tipo"); a.lat = lat; a.lng = lng; a.description = s(p, "descripcion");
        a.street = street; a.district = s(p, "colonia"); a.extNumber = s(p, "no_ext"); a.intNumber = s(p, "no_int");
        return base(true, 0, id == 0 ? "Dirección guardada" : "Dirección actualizada");
    }

    private Object deleteAddress(int id, String phone) {
        boolean removed = st.favourites.removeIf(a -> a.id == id && phone.equals(a.phone));
        return removed ? base(true, 0, "Dirección eliminada") : base(false, 2, "La dirección no existe");
    }

    private Map<String, Object> addressJson(Address a) {
        return m("id", a.id, "nombre", a.name, "tipo", a.type, "latitud", a.lat, "longitud", a.lng, "telefono", a.phone,
                "descripcion", a.description, "calle", a.street, "colonia", a.district, "no_ext", a.extNumber, "no_int", a.intNumber);
    }

    /** Street search over the place list: accent- and case-insensitive, one entry per street and district. */
    private Object streets(String name) {
        String key = plain(name);
        List<Object> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        if (key.length() >= 2) for (Place pl : st.places) {
            if (!plain(pl.street).contains(key) && !plain(pl.title).contains(key)) continue;
            if (seen.contains(pl.street + "|" + pl.district)) continue;
            seen.add(pl.street + "|" + pl.district);
            found.add(m("calle", pl.street, "colonia", pl.district, "municipio", pl.city, "latitud", pl.lat, "longitud", pl.lng));
        }
        return m("success", !found.isEmpty(), "streets", found);
    }

    /** HERE reverse-geocoding shape: the nearest place of the list. */
    private Object revgeocode(String at) {
        String[] ll = at.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("at must be lat,lng");
        }
        Place pl = st.nearestPlace(lat, lng);
        if (pl == null) return m("items", List.of());
        String label = label(pl);
        // The countryCode here is always "MEX", whatever place is nearest, while HERE reverse
        // geocoding reports the country code of the address it finds.
        Map<String, Object> address = m("label", label, "countryCode", "MEX", "countryName", pl.country, "country", pl.country,
                "state", pl.state, "city", pl.city, "City", pl.city, "district", pl.district, "street", pl.street,
                "postalCode", pl.postalCode, "houseNumber", pl.houseNumber);
        // There is only ever one item, and its resultType is always "houseNumber", while HERE
        // gives the type of the match it found, such as street or locality.
        return m("items", List.of(m("title", label, "id", "here:stub:" + st.places.indexOf(pl), "resultType", "houseNumber",
                "address", address, "position", m("lat", pl.lat, "lng", pl.lng),
                "distance", Math.round(Store.km(lat, lng, pl.lat, pl.lng) * 1000))));
    }

    private static String label(Place pl) {
        return pl.street + " " + pl.houseNumber + ", " + pl.district + ", " + pl.postalCode + " " + pl.city + ", "
                + pl.state + ", " + pl.country;
    }

    // ================= tariffs, cars, times, prices =================

    private static Object tariffJson(Tariff t) {
        if (t == null) return m();
        return m("Id", t.id, "Base", t.base, "Tarifa_km", t.perKm, "Tarifa_min", t.perMin, "Minimo", t.minimum,
                "Nombre", t.name, "Tipo", t.type);
    }

    private Object tariffs(double lat, double lng) {
        List<Object> out = new ArrayList<>();
        if (Store.km(lat, lng, st.centerLat, st.centerLng) <= st.serviceRadiusKm) for (Tariff t : st.tariffs) out.add(tariffJson(t));
        return out;
    }

    private static boolean fits(Unit u, int req) {
        return req == 27 || req == 0 || u.category == req;
    }

    private List<Unit> freeUnits(int req, double lat, double lng) {
        List<Unit> out = new ArrayList<>();
        for (Unit u : st.fleet) if (u.tripId == null && fits(u, req)) out.add(u);
        out.sort(Comparator.comparingDouble(u -> Store.km(u.lat, u.lng, lat, lng)));
        return out;
    }

    private Object nearCars(int req, double lat, double lng) {
        List<Object> out = new ArrayList<>();
        for (Unit u : freeUnits(req, lat, lng))
            if (out.size() < 10) out.add(m("requirement", u.category, "curso", u.course, "latitude", u.lat, "longitude", u.lng));
        return out;
    }

    /** Whole minutes from the nearest free unit of the category to the pickup; "" when none is free. */
    private Object waitTime(int req, double lat, double lng) {
        List<Unit> free = freeUnits(req, lat, lng);
        if (free.isEmpty()) return m("tiempo", "");
        Unit u = free.get(0);
        return m("tiempo", String.valueOf((int) Math.ceil(st.minutes(Store.km(u.lat, u.lng, lat, lng)))));
    }

    private Object simpleDistance(double lat, double lng, double lat2, double lng2) {
        if ((lat == 0 && lng == 0) || (lat2 == 0 && lng2 == 0)) return m("status", "ZERO_RESULTS");
        double km = Store.km(lat, lng, lat2, lng2);
        return m("status", "OK", "tiempo", round(st.minutes(km), 1), "dist", round(km, 2));
    }

    /** Minutes from (lat,lng) to (lat2,lng2), by way of (lat3,lng3) when that point is given. */
    private Object eta(Map<String, String> p) {
        double lat = d(p, "lat"), lng = d(p, "lng"), lat2 = d(p, "lat2"), lng2 = d(p, "lng2"), lat3 = d(p, "lat3"), lng3 = d(p, "lng3");
        if ((lat == 0 && lng == 0) || (lat2 == 0 && lng2 == 0)) return m("status", "ZERO_RESULTS", "tiempo", -1, "req", "", "dist", 0);
        double km = lat3 != 0 || lng3 != 0 ? Store.km(lat, lng, lat3, lng3) + Store.km(lat3, lng3, lat2, lng2)
                : Store.km(lat, lng, lat2, lng2);
        return m("status", "OK", "tiempo", (int) Math.ceil(st.minutes(km)), "req", "", "dist", round(km, 2));
    }

    /** Voucher price for a member of an agreement, from the base tariff. */
    private Object quote(Map<String, String> p) {
        String phone = s(p, "telefono");
        if (user(phone) == null) return m("success", false, "code", 1, "message", "Usuario no registrado");
        if (agreementOf(phone) == null) return m("success", false, "code", 2, "message", "No perteneces a un convenio");
        double km = d(p, "distancia") > 0 ? d(p, "distancia")
                : Store.km(d(p, "latOrg"), d(p, "lngOrg"), d(p, "latDest"), d(p, "lngDest"));
        return m("success", true, "code", 0, "message", "OK", "data", m("Importe", st.price(st.tariff(st.baseTariffId), km)));
    }

    // ================= trips =================

    private Object createTrip(Map<String, String> p) {
        String phone = s(p, "telefono");
        User u = user(phone);
        int req = i(p, "req"), convenio = i(p, "idConvenio");
        double lat = d(p, "lat"), lng = d(p, "lng"), lat2 = d(p, "lat2"), lng2 = d(p, "lng2");
        if (u == null || !u.active) return created(false, 0, "Usuario no registrado");
        if (st.tariff(req) == null) return created(false, 0, "Categoría desconocida");
        if ((lat == 0 && lng == 0) || (lat2 == 0 && lng2 == 0)) return created(false, 0, "Faltan origen o destino");
        if (convenio != 0) {
            Agreement a = agreementOf(phone);
            if (a == null || a.id != convenio) return created(false, 0, "No perteneces a ese convenio");
        }
        String when = s(p, "fechaAbordo");
        Date at = null;
        if (!when.isEmpty()) {
            at = parse("yyyyMMdd HH:mm", when);
            if (at == null || at.getTime() <= System.currentTimeMillis()) return created(false, 0, "Fecha de abordo no válida");
        } else {
            for (Trip t : st.trips) {
                if (!t.phone.equals(phone) || t.closed || t.status == 0) continue;
                if (t.status == 1) t.closed = true;
                else return created(false, 0, "Ya tienes un servicio en curso");
            }
        }
        Trip t = new Trip();
        t.id = st.nextTripId++; t.idd = st.nextDespacho++; t.phone = phone; t.req = req; t.convenioId = convenio;
        t.lat = lat; t.lng = lng; t.lat2 = lat2; t.lng2 = lng2;
        t.obs = s(p, "obs"); t.originStreet = s(p, "alternativa_origen"); t.destStreet = s(p, "alternativa_destino");
        t.originNumber = s(p, "numero_origen"); t.originInterior = s(p, "interior_origen");
        t.destNumber = s(p, "numero_destino"); t.destInterior = s(p, "interior_destino");
        t.tea = s(p, "TEA"); t.tip = d(p, "propina");
        if (convenio != 0) t.payment = "Vale";
        remember(t);
        if (at != null) {
            t.scheduledFor = when;
            st.scheduled.add(t);
        } else {
            st.trips.add(t);
        }
        return created(true, t.id, "Servicio registrado");
    }

    /** The trip's destination becomes a recent address ("Recurrentes") of its user. */
    private void remember(Trip t) {
        Place pl = st.nearestPlace(t.lat2, t.lng2);
        Address a = new Address();
        a.id = st.nextAddressId++; a.phone = t.phone; a.type = "Recurrentes"; a.lat = t.lat2; a.lng = t.lng2;
        a.street = t.destStreet.isEmpty() && pl != null ? pl.street : t.destStreet;
        a.district = pl != null ? pl.district : "";
        a.extNumber = t.destNumber; a.intNumber = t.destInterior; a.name = a.street; a.description = "";
        st.recents.removeIf(x -> a.phone.equals(x.phone) && a.street.equalsIgnoreCase(x.street) && a.district.equals(x.district));
        st.recents.add(a);
    }

    private Object currentServices(String phone) {
        Trip live = null;
        for (Trip t : st.trips) if (t.phone.equals(phone) && !t.closed && t.status != 0) live = t;
        if (live == null) live = startDueScheduled(phone);
        if (live == null) return List.of();
        advance(live);
        return live.closed || live.status == 0 ? List.of() : List.of(tripJson(live));
    }

    /** A scheduled trip turns into a live one (status 4) scheduleLeadMinutes before its time. */
    private Trip startDueScheduled(String phone) {
        for (Trip t : st.scheduled) {
            Date at = parse("yyyyMMdd HH:mm", t.scheduledFor);
            if (t.phone.equals(phone) && at != null && at.getTime() - st.scheduleLeadMinutes * 60_000L <= System.currentTimeMillis()) {
                st.scheduled.remove(t);
                st.trips.add(t);
                return t;
            }
        }
        return null;
    }

    /** One step of the dispatch simulation per poll. */
    private void advance(Trip t) {
        t.polls++;
        Unit u = st.unit(t.unit);
        switch (t.status) {
            case 4:
                if (t.polls >= st.searchPolls) dispatch(t);
                break;
            case 5:
                if (drive(t, u, t.lat, t.lng)) status(t, 12);
                break;
            case 12:
                status(t, 6);
                break;
            case 6:
                if (drive(t, u, t.lat2, t.lng2)) finish(t);
                break;
            case 11: {
                Trip other = u == null || u.tripId == null ? null : st.trip(u.tripId);
                if (other == null || other == t || other.closed || other.status != 6) {
                    if (u != null) { u.tripId = t.id; u.queuedTripId = null; }
                    toPickup(t);
                } else if (drive(t, u, t.stopLat, t.stopLng)) {
                    finish(other);
                    toPickup(t);
                }
                break;
            }
            case 1:
                if (t.polls >= st.cancelledPolls) t.closed = true;
                break;
            default:
                break;
        }
    }

    private void toPickup(Trip t) {
        t.stopLat = 0;
        t.stopLng = 0;
        status(t, 5);
    }

    private static void status(Trip t, int status) {
        t.status = status;
        t.polls = 0;
    }

    /** The nearest free unit of the category; else one carrying a passenger (status 11 via its drop-off); else status 1. */
    private void dispatch(Trip t) {
        List<Unit> free = freeUnits(t.req, t.lat, t.lng);
        if (!free.isEmpty()) {
            free.get(0).tripId = t.id;
            t.unit = free.get(0).number;
            status(t, 5);
            return;
        }
        Unit best = null;
        for (Unit u : st.fleet) {
            Trip other = u.tripId == null ? null : st.trip(u.tripId);
            if (fits(u, t.req) && u.queuedTripId == null && other != null && !other.closed && other.status == 6
                    && (best == null || Store.km(u.lat, u.lng, t.lat, t.lng) < Store.km(best.lat, best.lng, t.lat, t.lng)))
                best = u;
        }
        if (best != null) {
            Trip other = st.trip(best.tripId);
            best.queuedTripId = t.id;
            t.unit = best.number;
            t.stopLat = other.lat2;
            t.stopLng = other.lng2;
            status(t, 11);
            return;
        }
        t.cancelComment = "Sin unidades disponibles";
        status(t, 1);
    }

    /** Moves the unit one step of the current leg (legPolls steps per leg); true once it is there. */
    private boolean drive(Trip t, Unit u, double lat, double lng) {
        if (u == null) return true;
        double f = 1.0 / Math.max(1, st.legPolls - t.polls + 1);
        double nLat = u.lat + (lat - u.lat) * f, nLng = u.lng + (lng - u.lng) * f;
        if (nLat != u.lat || nLng != u.lng) u.course = Store.bearing(u.lat, u.lng, nLat, nLng);
        u.lat = nLat;
        u.lng = nLng;
        return f >= 1 || Store.km(u.lat, u.lng, lat, lng) < 0.01;
    }

    private void finish(Trip t) {
        t.fare = st.price(tariffFor(t), Store.km(t.lat, t.lng, t.lat2, t.lng2));
        status(t, 0);
        t.closed = true;
        release(t);
    }

    /** Frees the unit of a trip that ends; a trip queued on it gets it. */
    private void release(Trip t) {
        Unit u = st.unit(t.unit);
        if (u == null) return;
        if (Objects.equals(u.tripId, t.id)) {
            u.tripId = u.queuedTripId;
            u.queuedTripId = null;
        }
        if (Objects.equals(u.queuedTripId, t.id)) u.queuedTripId = null;
    }

    private Tariff tariffFor(Trip t) {
        Unit u = st.unit(t.unit);
        Tariff tr = st.tariff(t.req == 27 && u != null ? u.category : t.req);
        return tr != null ? tr : st.tariff(st.baseTariffId);
    }

    private static String statusText(Trip t) {
        switch (t.status) {
            case 4: return "Buscando unidad";
            case 5: return "Tu conductor va en camino";
            case 12: return "Tu unidad llegó";
            case 6: return "En viaje";
            case 11: return "Unidad terminando otro servicio";
            case 1: return t.cancelComment != null ? t.cancelComment : "Servicio cancelado";
            case 0: return "Finalizado";
            default: return "";
        }
    }

    private Map<String, Object> tripJson(Trip t) {
        Unit u = st.unit(t.unit);
        User user = st.users.get(t.phone);
        double lat = u != null ? u.lat : t.lat, lng = u != null ? u.lng : t.lng;
        return m("estatus", t.status, "estatusDesc", statusText(t), "idReserva", t.id, "idd", t.idd,
                "lat", lat, "lng", lng, "latOrigen", t.lat, "lngOrigen", t.lng, "latDestino", t.lat2, "lngDestino", t.lng2,
                "latDest", t.status == 11 ? t.stopLat : 0.0, "lngDest", t.status == 11 ? t.stopLng : 0.0,
                "curso", u != null ? u.course : 0f, "wigoId", Store.categoryName(u != null ? u.category : t.req),
                "chofer", u != null ? u.driver : "", "modelo", u != null ? u.model : "", "placas", u != null ? u.plates : "",
                "imgChofer", null, "usuario", user != null ? user.name : "", "telefono", u != null ? u.driverPhone : "",
                "taxi", u != null ? u.number : 0, "tiempoServicio", (System.currentTimeMillis() - t.created) / 1000.0);
    }

    private Object followTrip(String code) {
        for (Trip t : st.trips)
            if (code.equals(t.shareCode) && !t.closed && t.status != 0) return List.of(tripJson(t));
        return List.of();
    }

    private Object shareCode(int despacho) {
        Trip t = st.trip(despacho);
        if (t == null) return m("success", false, "code", 1, "message", "Servicio no encontrado");
        while (t.shareCode == null) {
            String c = String.valueOf(100000 + random.nextInt(900000));
            boolean used = false;
            for (Trip x : st.trips) used |= c.equals(x.shareCode);
            if (!used) t.shareCode = c;
        }
        return m("success", true, "code", 0, "message", "OK", "data", m("codigo", t.shareCode));
    }

    private Object cancelService(int id, int reason, String comment) {
        Trip t = st.trip(id);
        if (t == null) return result(false, "Servicio no encontrado");
        if (t.status == 0 || (t.closed && t.status == 1)) return result(false, "El servicio ya terminó");
        if (st.scheduled.remove(t)) st.trips.add(t);
        t.cancelReason = reason;
        t.cancelComment = comment.isEmpty() ? "Servicio cancelado" : comment;
        status(t, 1);
        t.closed = true;
        release(t);
        return result(true, "Servicio cancelado");
    }

    /** estatus "0" = finished, "1" = cancelled, the live status otherwise, "-1" = unknown. */
    private Object tripOutcome(int id) {
        Trip t = st.trip(id);
        return m("estatus", t == null ? "-1" : String.valueOf(t.status));
    }

    private Object endData(Trip t) {
        if (t == null) return m();
        Unit u = st.unit(t.unit);
        double fare = t.status == 0 ? t.fare : t.status == 1 ? 0 : st.price(tariffFor(t), Store.km(t.lat, t.lng, t.lat2, t.lng2));
        return m("idd", t.idd, "importe", fare, "Importe_Extra", money(t.tip), "chofer", u != null ? u.driver : "",
                "img_chofer", "", "total", money(Math.max(0, fare - t.couponAmount) + t.tip),
                "cupon", t.coupon != null ? t.coupon : "", "monto_cupon", "$-" + String.format(Locale.US, "%.2f", t.couponAmount),
                "fp", t.payment);
    }

    private Object rate(int id, String comment, int stars) {
        Trip t = st.trip(id);
        if (t == null || t.status != 0 || stars < 1 || stars > 5) return m("idd", 0);
        t.rating = stars;
        t.ratingComment = comment;
        return endData(t);
    }

    private Object scheduledTrips(String phone) {
        List<Trip> mine = new ArrayList<>();
        for (Trip t : st.scheduled) if (t.phone.equals(phone)) mine.add(t);
        mine.sort(Comparator.comparing(t -> t.scheduledFor));
        List<Object> data = new ArrayList<>();
        for (Trip t : mine)
            data.add(m("ID_Reserva", t.id, "FechaAbordo", format("yyyy-MM-dd HH:mm", parse("yyyyMMdd HH:mm", t.scheduledFor)),
                    "ColoniaOrigen", district(t.lat, t.lng, t.originStreet), "ColoniaDestino", district(t.lat2, t.lng2, t.destStreet)));
        return list(data, "Sin servicios programados");
    }

    private String district(double lat, double lng, String fallback) {
        Place pl = st.nearestPlace(lat, lng);
        return pl != null ? pl.district : fallback;
    }

    private Object notifications(String phone) {
        List<Object> data = new ArrayList<>();
        if (user(phone) != null) for (int k = st.notifications.size() - 1; k >= 0; k--) {
            Notification n = st.notifications.get(k);
            if (n.phone == null || n.phone.equals(phone))
                data.add(m("id", n.id, "fecha", n.date, "Notificacion", n.text, "titulo", n.title, "isImportant", n.important));
        }
        return list(data, "Sin notificaciones");
    }

    // ================= chat =================

    private Object chat(int despacho) {
        Trip t = st.trip(despacho);
        if (t == null) return m("success", false, "chat", List.of());
        List<Object> out = new ArrayList<>();
        for (ChatMessage c : st.chats.getOrDefault(t.idd, List.of()))
            out.add(m("esDeChofer", c.fromDriver ? 1 : 0, "mensaje", c.text, "fechaRegistro", c.date));
        return m("success", true, "chat", out);
    }

    private Object sendMessage(int despacho, boolean fromDriver, String text) {
        Trip t = st.trip(despacho);
        if (t == null || text.isEmpty()) return List.of(m("estatus", "ERROR"));
        ChatMessage c = new ChatMessage();
        c.fromDriver = fromDriver;
        c.text = text;
        c.date = format("yyyy-MM-dd HH:mm:ss", new Date());
        st.chats.computeIfAbsent(t.idd, k -> new ArrayList<>()).add(c);
        return List.of(m("estatus", "OK"));
    }

    // ================= history and reports =================

    private Object history(String phone) {
        List<Object> out = new ArrayList<>();
        for (int k = st.trips.size() - 1; k >= 0; k--) {
            Trip t = st.trips.get(k);
            if (!t.phone.equals(phone) || !t.closed) continue;
            Unit u = st.unit(t.unit);
            out.add(m("id", t.idd, "idr", t.id, "fecha", format("yyyy-MM-dd HH:mm", new Date(t.created)),
                    "estatus", t.status == 0 ? "Finalizado" : "Cancelado", "taxi", u != null ? u.number : 0,
                    "importe", money(t.status == 0 ? t.fare : 0), "extras", money(t.status == 0 ? t.tip : 0),
                    "origen", placeText(t.originStreet, t.originNumber, t.lat, t.lng),
                    "destino", placeText(t.destStreet, t.destNumber, t.lat2, t.lng2), "calificacion", t.rating));
        }
        return out;
    }

    private String placeText(String street, String number, double lat, double lng) {
        if (!street.isEmpty()) return (street + " " + number).trim();
        Place pl = st.nearestPlace(lat, lng);
        return pl != null ? label(pl) : null;
    }

    private Object invoice(int id) {
        Trip t = st.trip(id);
        if (t == null || t.status != 0)
            return m("codigoError", "1", "msgError", "Servicio no facturable", "peticionValida", 0, "ticketFacturado", 0);
        return m("idControl", t.id, "idDespacho", t.idd, "msgAux", "", "codigoError", "0", "folio", t.idd, "msgError", "",
                "urlAutofactura", baseUrl.get() + "autofactura?ID=" + t.idd, "QR", "", "peticionValida", 1,
                "fechaServicio", format("yyyy-MM-dd HH:mm", new Date(t.created)), "importe", t.fare, "ticketFacturado", t.invoiced ? 1 : 0);
    }

    private Object invoicePage(int id) {
        Trip t = st.trip(id);
        if (t == null || t.status != 0) return null;
        t.invoiced = true;
        return new Html("<html><body><h1>Factura del servicio " + t.idd + "</h1><p>Fecha: "
                + format("yyyy-MM-dd HH:mm", new Date(t.created)) + "</p><p>Importe: " + money(t.fare) + "</p></body></html>");
    }

    private Object addReport(Map<String, String> p) {
        if (user(s(p, "telefono")) == null) return result(false, "Usuario no registrado");
        if (s(p, "comentariosReporta").isEmpty()) return result(false, "Falta el comentario");
        Report r = new Report();
        r.phone = s(p, "telefono"); r.comment = s(p, "comentariosReporta"); r.date = s(p, "fechaSuceso");
        r.despacho = i(p, "noDespacho"); r.email = s(p, "correo"); r.sec = s(p, "sec"); r.problemId = s(p, "idProblematica");
        st.reports.add(r);
        return result(true, "Reporte enviado");
    }

    // ================= coupons and codes =================

    private Coupon coupon(String code) {
        for (Coupon c : st.coupons) if (c.code.equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    /** validaCupon when reserva is null, registraServicioCupon otherwise. */
    private Object couponCheck(String phone, String code, String reserva) {
        User u = user(phone);
        Coupon c = coupon(code);
        if (u == null) return travels("ERROR", "Usuario no registrado");
        if (c == null) return travels("ERROR", "Cupón no válido");
        if (phone.equals(c.owner)) return travels("ERROR", "No puedes usar tu propio código");
        if (c.expires.compareTo(format("yyyy-MM-dd", new Date())) < 0) return travels("ERROR", "Cupón vencido");
        if (u.couponUses.getOrDefault(c.code, 0) >= c.uses) return travels("ERROR", "Ya usaste este cupón");
        if (reserva == null) return travels("OK", "Cupón válido por " + money(c.amount));
        Trip t = st.trip(parseInt(reserva));
        if (t == null || !t.phone.equals(phone) || t.closed) return travels("ERROR", "Servicio no válido");
        if (t.coupon != null) return travels("ERROR", "El servicio ya tiene un cupón");
        t.coupon = c.code;
        t.couponAmount = c.amount;
        u.couponUses.merge(c.code, 1, Integer::sum);
        User owner = c.owner == null ? null : st.users.get(c.owner);
        if (owner != null) credit(owner, c.amount, "Tu código fue usado por " + u.name);
        return travels("OK", "Cupón registrado");
    }

    private void credit(User u, double amount, String why) {
        u.balance += (int) Math.round(amount);
        Move mv = new Move();
        mv.date = format("yyyy-MM-dd", new Date()); mv.description = why; mv.amount = amount; mv.balance = u.balance;
        u.moves.add(mv);
    }

    /** The user's own code, made on first request. */
    private Object ownCode(String phone) {
        User u = user(phone);
        if (u == null) return travels("ERROR", "Usuario no registrado");
        for (Coupon c : st.coupons) if (phone.equals(c.owner)) return travels("OK", c.code);
        Coupon c = new Coupon();
        c.code = "WG" + phone; c.owner = phone; c.amount = Double.parseDouble(st.referralAmount); c.uses = 1;
        c.expires = "2099-12-31"; c.description = "Código de " + u.name;
        st.coupons.add(c);
        return travels("OK", c.code);
    }

    /** How many trips (not cancelled) used the user's own code. */
    private Object redeemed(String phone) {
        if (user(phone) == null) return travels("ERROR", "Usuario no registrado");
        int n = 0;
        for (Coupon c : st.coupons)
            if (phone.equals(c.owner)) for (Trip t : st.trips) if (c.code.equals(t.coupon) && t.status != 1) n++;
        return travels("OK", String.valueOf(n));
    }

    private Object activeCoupons(String phone) {
        User u = user(phone);
        List<Object> data = new ArrayList<>();
        String today = format("yyyy-MM-dd", new Date());
        if (u != null) for (Coupon c : st.coupons) {
            int left = c.uses - u.couponUses.getOrDefault(c.code, 0);
            if (c.owner == null && left > 0 && c.expires.compareTo(today) >= 0)
                data.add(m("Clave", c.code, "Monto", String.format(Locale.US, "%.2f", c.amount), "UsoRestantes", left,
                        "Vence", c.expires, "Descripcion", c.description));
        }
        return list(data, "Sin cupones");
    }

    // ================= cards =================

    private Object openpayClient(String name, String email, String phone) {
        User u = user(phone);
        if (u == null) return travels("ERROR", "Usuario no registrado");
        if (name.isEmpty() || email.isEmpty()) return travels("ERROR", "Faltan datos del cliente");
        u.openpayClient = true;
        return travels("OK", "Cliente registrado");
    }

    /** error: 1 unknown user, 2 not an Openpay client yet, 3 no token, 4 card already registered. */
    private Object addCard(String phone, String token, String session) {
        User u = user(phone);
        if (u == null) return m("status", "ERROR", "error", 1);
        if (!u.openpayClient) return m("status", "ERROR", "error", 2);
        if (token.isEmpty()) return m("status", "ERROR", "error", 3);
        for (Card c : u.cards) if (c.token.equals(token)) return m("status", "ERROR", "error", 4);
        Card c = new Card();
        c.token = token;
        c.deviceSessionId = session;
        c.number = mx.openpay.android.TokenIssuer.ISSUED.getOrDefault(token,
                "**** **** **** " + (token.length() > 4 ? token.substring(token.length() - 4) : token));
        u.cards.add(c);
        return m("status", "OK", "error", 0);
    }

    private Object cards(String phone) {
        User u = user(phone);
        if (u == null) return m("status", "ERROR", "cards", List.of());
        List<Object> out = new ArrayList<>();
        for (Card c : u.cards) out.add(m("Numero", c.number, "idTokenTarjeta", c.token));
        return m("status", "OK", "cards", out);
    }

    private Object deleteCard(String phone, String token) {
        User u = user(phone);
        boolean removed = u != null && u.cards.removeIf(c -> c.token.equals(token));
        return removed ? travels("OK", "Tarjeta eliminada") : travels("ERROR", "Tarjeta no encontrada");
    }

    private Object payByCard(String token, int reserva) {
        Trip t = st.trip(reserva);
        User u = t == null ? null : st.users.get(t.phone);
        if (u != null && !t.closed) for (Card c : u.cards) if (c.token.equals(token)) {
            t.payment = "Tarjeta";
            t.cardToken = token;
            return m("success", "OK");
        }
        return m("success", "ERROR", "message", t == null ? "Servicio no encontrado" : "Tarjeta no válida");
    }

    private Object payCash(int reserva) {
        Trip t = st.trip(reserva);
        if (t == null || t.closed) return base(false, 1, "Servicio no encontrado");
        t.payment = "Efectivo";
        t.cardToken = null;
        return base(true, 0, "Pago en efectivo");
    }

    private Object tip(int despacho, double amount) {
        Trip t = st.trip(despacho);
        if (t == null || t.idd != despacho || amount <= 0) return base(false, 1, "Propina no válida");
        t.tip += amount;
        return base(true, 0, "Propina registrada");
    }

    // ================= company agreements =================

    private Agreement agreementOf(String phone) {
        for (Agreement a : st.agreements) if (phone.equals(a.admin) || a.members.containsKey(phone)) return a;
        return null;
    }

    private Agreement adminOf(String phone) {
        for (Agreement a : st.agreements) if (phone.equals(a.admin)) return a;
        return null;
    }

    /** data is never empty: success false still carries one record (tienePeticion 1 for a pending request). */
    private Object verifyAgreement(String phone) {
        User u = user(phone);
        if (u == null) return m("success", false, "code", 1, "message", "Usuario no registrado");
        int uid = u.id;
        Agreement a = agreementOf(phone);
        if (a != null) return m("success", true, "code", 0, "message", "OK",
                "data", List.of(verifyJson(a.id, uid, a.acceptHour, a.acceptDay, phone.equals(a.admin) ? 1 : 0, 0)));
        for (Agreement r : st.agreements) if (r.requests.containsKey(phone))
            return m("success", false, "code", 2, "message", "Petición pendiente",
                    "data", List.of(verifyJson(r.id, uid, 0, 0, 0, 1)));
        return m("success", false, "code", 1, "message", "Sin convenio", "data", List.of(verifyJson(0, uid, 0, 0, 0, 0)));
    }

    private static Map<String, Object> verifyJson(int agreement, int user, int hour, int day, int admin, int request) {
        return m("idConvenio", agreement, "idUsuario", user, "AceptaHora", hour, "AceptaDia", day, "esAdmin", admin, "tienePeticion", request);
    }

    private Object agreementUsers(String admin) {
        Agreement a = adminOf(admin);
        if (a == null) return m("success", false, "code", 1, "message", "No eres administrador de un convenio", "data", List.of());
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, String> e : a.members.entrySet()) data.add(partner(e.getKey(), 0, e.getValue()));
        for (Map.Entry<String, String> e : a.requests.entrySet()) data.add(partner(e.getKey(), 1, e.getValue()));
        return m("success", true, "code", 0, "message", "OK", "data", data);
    }

    private Map<String, Object> partner(String phone, int request, String date) {
        User u = st.users.get(phone);
        return m("Cliente", phone, "Nombre", u != null ? u.name : phone, "esPeticion", request, "Fecha", date);
    }

    private Object askToJoin(String phone, String code) {
        if (user(phone) == null) return base(false, 1, "Usuario no registrado");
        Agreement target = null;
        for (Agreement a : st.agreements) if (a.code.equalsIgnoreCase(code.trim())) target = a;
        if (target == null) return base(false, 1, "Código de convenio no válido");
        if (agreementOf(phone) != null) return base(false, 2, "Ya perteneces a un convenio");
        for (Agreement a : st.agreements) if (a.requests.containsKey(phone)) return base(false, 2, "Ya tienes una petición pendiente");
        target.requests.put(phone, format("yyyy-MM-dd", new Date()));
        return base(true, 0, "Petición enviada");
    }

    private Object addMember(String phone, String admin) {
        Agreement a = adminOf(admin);
        if (a == null) return base(false, 1, "No eres administrador de un convenio");
        if (user(phone) == null) return base(false, 1, "Usuario no registrado");
        if (agreementOf(phone) != null) return base(false, 2, "El usuario ya pertenece a un convenio");
        for (Agreement x : st.agreements) x.requests.remove(phone);
        a.members.put(phone, format("yyyy-MM-dd", new Date()));
        return base(true, 0, "Usuario agregado");
    }

    /** An admin removes a member; with telefono == telefonoAdmin a member leaves. */
    private Object removeMember(String phone, String admin) {
        Agreement a = phone.equals(admin) ? agreementOf(phone) : adminOf(admin);
        if (a == null || a.members.remove(phone) == null) return base(false, 1, "El usuario no pertenece al convenio");
        return base(true, 0, "Usuario eliminado");
    }

    private Object acceptRequest(String phone, String admin) {
        Agreement a = adminOf(admin);
        if (a == null || a.requests.remove(phone) == null) return base(false, 1, "No hay petición de ese usuario");
        a.members.put(phone, format("yyyy-MM-dd", new Date()));
        return base(true, 0, "Petición aceptada");
    }

    /** An admin rejects a request; with telefono == telefonoAdmin the user withdraws their own. */
    private Object rejectRequest(String phone, String admin) {
        boolean removed = false;
        for (Agreement a : st.agreements)
            if (phone.equals(admin) || admin.equals(a.admin)) removed |= a.requests.remove(phone) != null;
        return removed ? base(true, 0, "Petición rechazada") : base(false, 1, "No hay petición de ese usuario");
    }

    // ================= helpers =================

    private User user(String phone) {
        return st.users.get(phone);
    }

    private User userByFid(String fid) {
        if (fid == null || fid.isEmpty()) return null;
        for (User u : st.users.values()) if (fid.equals(u.fid)) return u;
        return null;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) out.put((String) kv[k], kv[k + 1]);
        return out;
    }

    /** ModelBaseResponse: success, and codeError (index into ErroresEnum) when it failed. */
    private static Object modelBase(boolean ok, int error) {
        return ok ? m("success", true) : m("success", false, "codeError", String.valueOf(error));
    }

    /** BaseModel. */
    private static Object base(boolean ok, int code, String message) {
        return m("success", ok, "code", code, "message", message);
    }

    /** CancelServiceResponse. */
    private static Object result(boolean ok, String message) {
        return m("success", ok, "message", message);
    }

    /** ServiceModelResponse. */
    private static Object created(boolean ok, int id, String message) {
        return m("success", ok, "id", id, "message", message);
    }

    /** TravelsModelsResponse. */
    private static Map<String, Object> travels(String status, String message) {
        return m("Status", status, "Mensaje", message);
    }

    /** {success, code, message, data}; an empty list is success false with code 1. */
    private static Object list(List<Object> data, String emptyMessage) {
        return data.isEmpty() ? m("success", false, "code", 1, "message", emptyMessage, "data", data)
                : m("success", true, "code", 0, "message", "OK", "data", data);
    }

    private static List<Object> idNames(Map<Integer, String> from) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, String> e : from.entrySet()) out.add(m("id", e.getKey(), "nombre", e.getValue()));
        return out;
    }

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    private static double d(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(s(p, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(Map<String, String> p, String k) {
        return (int) d(p, k);
    }

    private static int parseInt(String v) {
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "$%.2f", v);
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    private static String plain(String v) {
        return Normalizer.normalize(v == null ? "" : v, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String pattern, String text) {
        if (text == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            return f.parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
