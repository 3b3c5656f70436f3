/*
 * Evaluates the functions that the # expression language can call, returning the value that gets
 * inserted into the JSON. A function is picked by its name in any case: rnd gives a random double
 * between two numbers, utc gives epoch milliseconds for now shifted by an amount of a unit, and
 * int and long convert a number. Arguments beyond those needed are ignored.
 */
package com.bh.at.apiutil;

import com.bh.commonutil.CyBaseRuntimeException;

import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

class Func {
    private Func(){}
    /**
     * Too few arguments or an unknown name throws CyBaseRuntimeException; the minimum counts come
     * from CONST.
     */
    static Object evalFunc(@NotNull String fName, @NotNull Object[] params) {
        return switch (fName.toLowerCase(Locale.ROOT)) {
            case "rnd" -> rnd(params);
            case "utc" -> utc(params);
            case "int" -> {
                if(params.length >= CONST.ONE_ARG) {
                    yield convertToInt(params[0]);
                } else {
                    throw new CyBaseRuntimeException(String.format("Minimum one argument required, number of arguments received %d.", params.length));
                }
            }
            case "long" -> {
                if(params.length >= CONST.ONE_ARG) {
                    yield convertToLong(params[0]);
                } else {
                    throw new CyBaseRuntimeException(String.format("Minimum one argument required, number of arguments received %d.", params.length));
                }
            }
            default -> throw new CyBaseRuntimeException(String.format("Unsupported function name %s.", fName));
        };
    }

    /**
     * Both arguments must be Number instances; rnd(1, 5) returns 1 + r * 4 for SecureRandom's r in
     * [0, 1), so a value from 1 up to but below 5.
     */
    private static double rnd(Object[] args) {
        SecureRandom secureRandom = new SecureRandom();
        if (args.length >= CONST.TWO_ARGS) {
            double min = ((Number) args[0]).doubleValue();
            double max = ((Number) args[1]).doubleValue();
            return min + secureRandom.nextDouble() * (max - min);
        }
        throw new CyBaseRuntimeException(String.format("Minimum 2 arguments required, number of arguments received %d.", args.length));
    }

    private static long utc(Object[] args) {
        if (args.length >= CONST.TWO_ARGS) {
            ZonedDateTime zdt = ZonedDateTime.now();
            return getUtcTime(args, zdt);
        }
        throw new CyBaseRuntimeException(String.format("Minimum 2 arguments required, number of arguments received %d.", args.length));
    }

    /**
     * The unit is matched case-sensitively, so ("days", -1) means now minus one day. The amount is
     * converted first, so 1.9 counts as 1 and a non-number throws before the unit is checked.
     * Epoch milliseconds do not depend on the zone that now() uses.
     */
    private static long getUtcTime(Object[] args, ZonedDateTime zdt) {
        long amount = convertToLong(args[1]);
        ZonedDateTime time = switch (args[0].toString()) {
            case "years" -> zdt.plusYears(amount);
            case "months" -> zdt.plusMonths(amount);
            case "days" -> zdt.plusDays(amount);
            case "hours" -> zdt.plusHours(amount);
            case "minutes" -> zdt.plusMinutes(amount);
            case "seconds" -> zdt.plusSeconds(amount);
            case "nanos" -> zdt.plusNanos(amount);
            default -> throw new CyBaseRuntimeException(String.format("Unsupported identifier provided for utc date time, \"%s\".", args[0].toString()));
        };
        return time.toInstant().toEpochMilli();
    }

    /**
     * Narrows with Number.intValue, so 3.7 becomes 3; strings and other non-numbers throw.
     */
    private static int convertToInt(Object arg) {
        if (arg instanceof Number num) {
            return num.intValue();
        } else {
            throw new CyBaseRuntimeException("Number is expected for conversion.");
        }
    }

    private static long convertToLong(Object arg) {
        if (arg instanceof Number num) {
            return num.longValue();
        } else {
            throw new CyBaseRuntimeException("Number is expected for conversion.");
        }
    }
}
