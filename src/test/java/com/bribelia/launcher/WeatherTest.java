package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class WeatherTest {
    /** An answer in Open-Meteo's shape, in the unit the request asks for. */
    static void forecast(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
        boolean f = x.getRequestURI().getQuery().contains("temperature_unit=fahrenheit");
        LocalProxy.answer(x, x.getRequestURI().getPath().equals("/v1/forecast") ? 200 : 404,
                "{\"current\":{\"time\":\"2026-07-19T14:00\",\"temperature_2m\":" + (f ? 70.2 : 21.2)
                + ",\"weather_code\":61,\"is_day\":1},\"hourly\":{\"time\":[\"2026-07-19T14:00\",\"2026-07-19T15:00\"],"
                + "\"temperature_2m\":[21.2,22.6]},\"daily\":{\"time\":[\"2026-07-19\"],\"temperature_2m_max\":[25],"
                + "\"temperature_2m_min\":[14]}}");
    }

    static Main atFix(String unit) throws Exception {
        Main m = LiveMapTest.startWithGps();
        m.sp.edit().putString("temp_unit", unit).putString("city_manual", "Madrid").commit();
        LiveMapTest.fix(m, 40.41, -3.7, 0);
        NavTest.await(() -> m.wx != null || m.wxError != null);
        return m;
    }

    @Test public void answerFillsTheCardInEitherUnit() throws Exception {
        try (LocalProxy p = new LocalProxy(WeatherTest::forecast)) {
            Main m = atFix("C");
            assertEquals("☂ 21°C · Lluvia", m.wxNow.getText().toString());
            assertTrue(m.wxInfo.getText().toString(), m.wxInfo.getText().toString().startsWith("Madrid\n14 h 21°  15 h 23°"));
            assertTrue(m.wxInfo.getText().toString().endsWith("2026-07-19  25° / 14°"));
            assertEquals("☂ 70°F · Lluvia", atFix("F").wxNow.getText().toString());
        }
    }

    @Test public void failedFetchShowsTheErrorState() throws Exception {
        try (LocalProxy p = new LocalProxy(x -> LocalProxy.answer(x, 500, ""))) {
            Main m = atFix("C");
            assertEquals("⚠ Sin datos del tiempo", m.wxNow.getText().toString());
            assertTrue(m.wxInfo.getText().toString().contains("HTTP 500"));
        }
    }
}
