/*
 * Finds the civil day of a solar term. It iterates on a Julian ephemeris day until the computed
 * solar longitude equals the term's target angle. It then shifts from dynamical time to UTC+8 and
 * converts the result back to a day of month. julianDay gives the starting guess, sunLongitude
 * evaluates the L series plus corrections, deltaT links the time scales, and dayOfMonth turns the
 * Julian day back into a calendar day. The class keeps no state; every call recomputes from the
 * tables.
 */
package com.rallenex.mcalendar;

/**
 * The 24 solar terms. A term falls when the sun's apparent ecliptic longitude reaches a multiple of
 * 15 degrees; the day is taken in China's time (UTC+8). The sun's place comes from the truncated
 * VSOP87 series for the Earth's heliocentric longitude, with nutation, aberration and delta T.
 */
public class Solar24Terms {
    /**
     * Index month - 1, so January's sectional term comes first.
     */
    private static final String[] sectionalNames = {"小寒", "立春", "驚蟄", "清明", "立夏", "芒種",
            "小暑", "立秋", "白露", "寒露", "立冬", "大雪"};
    private static final String[] principleNames = {"大寒", "雨水", "春分", "穀雨", "小滿", "夏至",
            "大暑", "處暑", "秋分", "霜降", "小雪", "冬至"};

    /** Earth's heliocentric longitude, series L0 to L5: amplitude (1e-8 rad), phase, frequency. */
    private static final double[][][] L = {{
            {175347046, 0, 0}, {3341656, 4.6692568, 6283.07585}, {34894, 4.6261, 12566.1517},
            {3497, 2.7441, 5753.3849}, {3418, 2.8289, 3.5231}, {3136, 3.6277, 77713.7715},
            {2676, 4.4181, 7860.4194}, {2343, 6.1352, 3930.2097}, {1324, 0.7425, 11506.7698},
            {1273, 2.0371, 529.691}, {1199, 1.1096, 1577.3435}, {990, 5.233, 5884.927},
            {902, 2.045, 26.298}, {857, 3.508, 398.149}, {780, 1.179, 5223.694},
            {753, 2.533, 5507.553}, {505, 4.583, 18849.228}, {492, 4.205, 775.523},
            {357, 2.92, 0.067}, {317, 5.849, 11790.629}, {284, 1.899, 796.298},
            {271, 0.315, 10977.079}, {243, 0.345, 5486.778}, {206, 4.806, 2544.314},
            {205, 1.869, 5573.143}, {202, 2.458, 6069.777}, {156, 0.833, 213.299},
            {132, 3.411, 2942.463}, {126, 1.083, 20.775}, {115, 0.645, 0.98},
            {103, 0.636, 4694.003}, {102, 0.976, 15720.839}, {102, 4.267, 7.114},
            {99, 6.21, 2146.17}, {98, 0.68, 155.42}, {86, 5.98, 161000.69},
            {85, 1.3, 6275.96}, {85, 3.67, 71430.7}, {80, 1.81, 17260.15},
            {79, 3.04, 12036.46}, {75, 1.76, 5088.63}, {74, 3.5, 3154.69},
            {74, 4.68, 801.82}, {70, 0.83, 9437.76}, {62, 3.98, 8827.39},
            {61, 1.82, 7084.9}, {57, 2.78, 6286.6}, {56, 4.39, 14143.5},
            {56, 3.47, 6279.55}, {52, 0.19, 12139.55}, {52, 1.33, 1748.02},
            {51, 0.28, 5856.48}, {49, 0.49, 1194.45}, {41, 5.37, 8429.24},
            {41, 2.4, 19651.05}, {39, 6.17, 10447.39}, {37, 6.04, 10213.29},
            {37, 2.57, 1059.38}, {36, 1.71, 2352.87}, {36, 1.78, 6812.77},
            {33, 0.59, 17789.85}, {30, 0.44, 83996.85}, {30, 2.74, 1349.87},
            {25, 3.16, 4690.48}}, {
            {628331966747.0, 0, 0}, {206059, 2.678235, 6283.07585}, {4303, 2.6351, 12566.1517},
            {425, 1.59, 3.523}, {119, 5.796, 26.298}, {109, 2.966, 1577.344},
            {93, 2.59, 18849.23}, {72, 1.14, 529.69}, {68, 1.87, 398.15},
            {67, 4.41, 5507.55}, {59, 2.89, 5223.69}, {56, 2.17, 155.42},
            {45, 0.4, 796.3}, {36, 0.47, 775.52}, {29, 2.65, 7.11},
            {21, 5.34, 0.98}, {19, 1.85, 5486.78}, {19, 4.97, 213.3},
            {17, 2.99, 6275.96}, {16, 0.03, 2544.31}, {16, 1.43, 2146.17},
            {15, 1.21, 10977.08}, {12, 2.83, 1748.02}, {12, 3.26, 5088.63},
            {12, 5.27, 1194.45}, {12, 2.08, 4694}, {11, 0.77, 553.57},
            {10, 1.3, 6286.6}, {10, 4.24, 1349.87}, {9, 2.7, 242.73},
            {9, 5.64, 951.72}, {8, 5.3, 2352.87}, {6, 2.65, 9437.76},
            {6, 4.67, 4690.48}}, {
            {52919, 0, 0}, {8720, 1.0721, 6283.0758}, {309, 0.867, 12566.152},
            {27, 0.05, 3.52}, {16, 5.19, 26.3}, {16, 3.68, 155.42},
            {10, 0.76, 18849.23}, {9, 2.06, 77713.77}, {7, 0.83, 775.52},
            {5, 4.66, 1577.34}, {4, 1.03, 7.11}, {4, 3.44, 5573.14},
            {3, 5.14, 796.3}, {3, 6.05, 5507.55}, {3, 1.19, 242.73},
            {3, 6.12, 529.69}, {3, 0.31, 398.15}, {3, 2.28, 553.57},
            {2, 4.38, 5223.69}, {2, 3.75, 0.98}}, {
            {289, 5.844, 6283.076}, {35, 0, 0}, {17, 5.49, 12566.15},
            {3, 5.2, 155.42}, {1, 4.72, 3.52}, {1, 5.3, 18849.23},
            {1, 5.97, 242.73}}, {
            {114, 3.142, 0}, {8, 4.13, 6283.08}, {1, 3.84, 12566.15}}, {
            {1, 3.14, 0}}};

    /**
     * month must be 1 to 12; other values throw ArrayIndexOutOfBoundsException.
     */
    public static String sectionalName(int month) {
        return sectionalNames[month - 1];
    }

    public static String principleName(int month) {
        return principleNames[month - 1];
    }

    /** Day of the month (1 to 12) on which its sectional term (小寒, 立春 ...) falls. */
    public static int sectionalTerm(int year, int month) {
        // January's sectional term lies at 285 degrees, and each later month adds 30. December
        // gives 615, which the sine in termDay treats as 255. The 6th of the month is the starting
        // guess.
        return termDay(year, month, 285 + 30 * (month - 1), 6);
    }

    /** Day of the month (1 to 12) on which its principal term (大寒, 雨水 ...) falls. */
    public static int principleTerm(int year, int month) {
        // Principal terms lie 15 degrees after the sectional ones, so the starting guess is near
        // the 21st.
        return termDay(year, month, 300 + 30 * (month - 1), 21);
    }

    private static int termDay(int year, int month, double longitude, int guessDay) {
        double jde = julianDay(year, month, guessDay);
        // 58.13 is about 365.2422 / 2π, the mean number of days the sun takes to move one radian.
        // Each step moves jde by the days matching the remaining angle. Because the sine wraps the
        // difference, neither angle needs reducing to a single turn. The loop stops once a step is
        // under 1e-7 days, or after 20 rounds.
        for (int i = 0; i < 20; i++) {
            double diff = Math.toRadians(longitude) - sunLongitude(jde);
            double step = 58.13 * Math.sin(diff);
            jde += step;
            if (Math.abs(step) < 1e-7) break;
        }
        // deltaT is taken at mid-month as a decimal year: month 3 of year y gives y + 2.5/12.
        // Subtracting it in days turns TT into UT, and adding 8/24 moves the time to China's zone.
        double jdChina = jde - deltaT(year + (month - 0.5) / 12) / 86400.0 + 8 / 24.0;
        // The day of a Julian day number starts at noon: add 0.5 for the civil date.
        return dayOfMonth(jdChina + 0.5);
    }

    /** The sun's apparent geocentric longitude in radians at Julian ephemeris day jde. */
    private static double sunLongitude(double jde) {
        // tau counts Julian millennia from J2000.0 (JD 2451545.0), the time variable of the VSOP87
        // series.
        double tau = (jde - 2451545.0) / 365250.0;
        double sum = 0, power = 1;
        for (double[][] series : L) {
            double s = 0;
            // Each term is A cos(B + C tau), and series k is weighted by tau^k. So L0 is the
            // constant part, L1 the part proportional to time, and so on.
            for (double[] term : series) s += term[0] * Math.cos(term[1] + term[2] * tau);
            sum += s * power;
            power *= tau;
        }
        // The sum is in units of 1e-8 rad. Adding π turns the Earth's heliocentric longitude into
        // the Sun's geocentric one. The result is not reduced to 0..2π.
        double lon = sum / 1e8 + Math.PI;
        // Julian centuries, the time variable of the nutation terms.
        double t = tau * 10;
        // omega is the longitude of the Moon's ascending node, and ls and lm are the mean
        // longitudes of the Sun and Moon. The nutation line keeps the leading terms of nutation in
        // longitude, in arc seconds.
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double ls = Math.toRadians(280.4665 + 36000.7698 * t);
        double lm = Math.toRadians(218.3165 + 481267.8813 * t);
        double nutation = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * ls) - 0.23 * Math.sin(2 * lm)
                + 0.21 * Math.sin(2 * omega);
        // FK5 frame correction and aberration, in arc seconds
        double seconds = -0.09033 + nutation - 20.4898;
        return lon + Math.toRadians(seconds / 3600.0);
    }

    /** TT minus UT in seconds (Espenak and Meeus' polynomials). */
    private static double deltaT(double y) {
        double t;
        // Each branch evaluates a polynomial in years from its own centre year, with y as a
        // decimal year.
        if (y < 1920) {
            t = y - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
        } else if (y < 1941) {
            t = y - 1920;
            return 21.20 + 0.84493 * t - 0.0761 * t * t + 0.0020936 * t * t * t;
        } else if (y < 1961) {
            t = y - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        } else if (y < 1986) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        } else if (y < 2005) {
            t = y - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t
                    + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
        } else if (y < 2050) {
            t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        // From 2050 on, a parabola in centuries since 1820 is used, with a linear term that
        // vanishes at 2150.
        double u = (y - 1820) / 100;
        return -20 + 32 * u * u - 0.5628 * (2150 - y);
    }

    /** Julian day at 0h of a Gregorian date. */
    private static double julianDay(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year, so any leap day
        // falls at the end of the counted year.
        if (month <= 2) {
            year--;
            month += 12;
        }
        int a = year / 100;
        // b is the Gregorian correction, applied to every date here. Example: year 2000, month 1,
        // day 1 becomes 1999, month 13, with a = 19 and b = -13. That gives 2452653 + 428 + 1 - 13
        // - 1524.5 = 2451544.5.
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** Day of the month of the civil day that contains chronological Julian day cjd (0h based). */
    private static int dayOfMonth(double cjd) {
        double z = Math.floor(cjd);
        // Reverses julianDay for the Gregorian calendar. alpha counts the centuries past the
        // reform. a then removes the Gregorian correction, so the remaining steps can use the
        // 365.25-day year.
        double alpha = Math.floor((z - 1867216.25) / 36524.25);
        double a = z + 1 + alpha - Math.floor(alpha / 4);
        double b = a + 1524;
        double c = Math.floor((b - 122.1) / 365.25);
        double d = Math.floor(365.25 * c);
        double e = Math.floor((b - d) / 30.6001);
        // The fraction of cjd was dropped by the floor at the start, so any time within the day
        // gives the same day of month.
        return (int) (b - d - Math.floor(30.6001 * e));
    }
}
