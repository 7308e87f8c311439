/*
 * Each test answers the app's requests with a LocalProxy handler. atFix then starts Main with GPS,
 * sets temp_unit and Madrid as the manual city, sends a fix in Madrid and waits until m.wx or
 * m.wxError is set; the assertions read the card's texts. forecast builds its answer from the
 * detail flag and the unit in the query, so detail must be set before atFix.
 */
package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class WeatherTest {
    /** Whether the answer holds the panel's details, the hours' and days' codes and rain, and five days. */
    static boolean detail;

    /** An answer in Open-Meteo's shape, in the unit the request asks for. */
    static void forecast(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
        // The unit is read from the query text, so any request asking for Fahrenheit gets 70.2
        // instead of 21.2.
        boolean f = x.getRequestURI().getQuery().contains("temperature_unit=fahrenheit");
        // Only /v1/forecast gets 200; any other path gets 404 rather than a forecast.
        LocalProxy.answer(x, x.getRequestURI().getPath().equals("/v1/forecast") ? 200 : 404,
                "{\"current\":{\"time\":\"2026-07-19T14:00\",\"temperature_2m\":" + (f ? 70.2 : 21.2)
                + ",\"weather_code\":61,\"is_day\":1" + (detail ? ",\"apparent_temperature\":19.6,"
                + "\"relative_humidity_2m\":48,\"wind_speed_10m\":12.4},\"hourly\":{\"weather_code\":[61,3],"
                + "\"precipitation_probability\":[80,null],\"is_day\":[1,0]," : "},\"hourly\":{")
                + "\"time\":[\"2026-07-19T14:00\",\"2026-07-19T15:00\"],\"temperature_2m\":[21.2,22.6]},\"daily\":{"
                + (detail ? "\"weather_code\":[61,0,3,45,95],\"precipitation_probability_max\":[90,0,10,null,70],"
                + "\"time\":[\"2026-07-19\",\"2026-07-20\",\"2026-07-21\",\"2026-07-22\",\"2026-07-23\"],"
                + "\"temperature_2m_max\":[25,26,27,28,29],\"temperature_2m_min\":[14,15,16,17,18]}}"
                : "\"time\":[\"2026-07-19\"],\"temperature_2m_max\":[25],\"temperature_2m_min\":[14]}}"));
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
            detail = false;
            Main m = atFix("C");
            // 21.2 rounds to 21°C, and 70.2 rounds to 70°F further down.
            assertEquals("☂ 21°C · Lluvia", m.wxNow.getText().toString());
            // Without the details the card leaves them out.
            assertEquals("Madrid\n14 h ☀ 21°   15 h ☀ 23°   \nHoy  ☀ 25° / 14°", m.wxInfo.getText().toString().replace('\u00A0', ' '));
            assertEquals("☂ 70°F · Lluvia", atFix("F").wxNow.getText().toString());
        }
    }

    @Test public void cardShowsTheDetailsHoursAndFiveDaysScrolling() throws Exception {
        try (LocalProxy p = new LocalProxy(WeatherTest::forecast)) {
            detail = true;
            Main m = atFix("C");
            // 19.6 shows as 20° and 12.4 km/h as 12. A null rain chance drops the ☂ part (at 15 h
            // and on the fourth day), while 0 still shows as 0%.
            assertEquals("Madrid\nSensación 20° · Humedad 48% · Viento 12 km/h\n14 h ☂ 21° ☂ 80%   15 h ☁ 23°   "
                    + "\nHoy  ☂ 25° / 14°  ☂ 90%\n2026-07-20  ☀ 26° / 15°  ☂ 0%\n2026-07-21  ☁ 27° / 16°  ☂ 10%"
                    + "\n2026-07-22  ≡ 28° / 17°\n2026-07-23  ⚡ 29° / 18°  ☂ 70%", m.wxInfo.getText().toString().replace('\u00A0', ' '));
            // The card is too low for all of it: the details scroll to their last line.
            ScrollView s = (ScrollView) m.wxInfo.getParent();
            assertTrue(s.canScrollVertically(1));
            // Scrolling by the text's whole height reaches the end.
            s.scrollBy(0, m.wxInfo.getHeight());
            assertFalse(s.canScrollVertically(1));
        }
    }

    @Test public void failedFetchShowsTheErrorState() throws Exception {
        // A 500 with an empty body: the card shows the error line and the status code.
        try (LocalProxy p = new LocalProxy(x -> LocalProxy.answer(x, 500, ""))) {
            Main m = atFix("C");
            assertEquals("⚠ Sin datos del tiempo", m.wxNow.getText().toString());
            assertTrue(m.wxInfo.getText().toString().contains("HTTP 500"));
        }
    }
}
