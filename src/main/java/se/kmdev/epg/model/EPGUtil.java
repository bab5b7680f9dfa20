/*
 * Names the local weekday of a time in Portuguese: DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY
 * (7), so subtracting SUNDAY indexes DIAS from 0.
 */
package se.kmdev.epg.model;

import java.util.Calendar;

public class EPGUtil {

    private static final String[] DIAS = {"Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira",
            "Quinta-feira", "Sexta-feira", "Sábado"};

    public static String getWeekdayName(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return DIAS[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }
}
