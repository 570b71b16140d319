package eec.epi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.cyberix.admin.exception.BusinessException;

/**
 * All conversions below use this zone, so day and month boundaries follow Nouméa time rather than
 * the JVM default zone.
 */
public class Utils {
    public static final ZoneId ZONE = ZoneId.of("Pacific/Noumea");
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone(ZONE);

    /**
     * Returns a new Calendar on each call because Calendar is mutable and callers change it.
     */
    public static Calendar newCalendar() {
        return Calendar.getInstance(TIME_ZONE);
    }

    private static final DateTimeFormatter yearDigitFormat = DateTimeFormatter.ofPattern("yy");
    private static final DateTimeFormatter fullYearDigitFormat = DateTimeFormatter.ofPattern("yyyy");
    private static final DateTimeFormatter monthDigitFormat = DateTimeFormatter.ofPattern("MM");
    private static final DateTimeFormatter dayDigitFormat = DateTimeFormatter.ofPattern("dd");
    private static final DateTimeFormatter fullDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * SimpleDateFormat keeps mutable state while parsing, so parseDate locks on it. The
     * DateTimeFormatter fields are immutable and can be shared freely.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateTimeFormatter simpleDateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Trouve le premier élément d'une liste qui satisfait un prédicat.
     *
     * <p>Parcourt la liste et renvoie le premier élément pour lequel {@code predicate.test(élément)} renvoie {@code true}.
     *
     * @param <T>       le type des éléments de la liste
     * @param list      la liste dans laquelle chercher
     * @param predicate le prédicat à appliquer
     * @return le premier élément satisfaisant le prédicat, ou {@code null} si aucun ne correspond
     */
    public static <T> T findFirst(List<T> list, Predicate<T> predicate) {
        // The list must not be null. Null elements are passed to the predicate as they are.
        for (T tmp : list) {
            if (predicate.test(tmp)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Trouve le premier élément d'une liste qui satisfait un prédicat, sinon lève une exception.
     *
     * <p>Parcourt la liste et renvoie le premier élément pour lequel {@code predicate.test(élément)} renvoie {@code true}.
     * Si aucun élément n'est trouvé, une {@link BusinessException} est levée avec le message fourni.
     *
     * @param <T>                     le type des éléments de la liste
     * @param list                    la liste dans laquelle chercher
     * @param predicate               le prédicat à appliquer
     * @param businessExceptionMessage le message à utiliser dans l'exception si aucun élément n'est trouvé
     * @return le premier élément satisfaisant le prédicat
     * @throws BusinessException si aucun élément ne correspond au prédicat
     */
    public static <T> T findFirst(List<T> list, Predicate<T> predicate, String businessExceptionMessage) {
        // Same scan as above, but a miss throws instead of returning null.
        for (T tmp : list) {
            if (predicate.test(tmp)) {
                return tmp;
            }
        }
        throw new BusinessException(businessExceptionMessage);
    }

    /**
     * Crée une instance d'{@link java.util.Calendar} dans le fuseau de l'application, positionnée au début de la journée.
     *
     * @return une instance configurée d'{@link java.util.Calendar}
     */
    public static Calendar getCalendarInstance() {
        // The current instant with its time cut to 00:00:00.000 in ZONE.
        Calendar cal = newCalendar();
        toEndOfDay(cal, false);
        return cal;
    }

    /**
     * Compares calendar days in ZONE, not instants. 2024-01-01T23:00Z and 2024-01-02T01:00Z are
     * both 2 January in Nouméa, so they compare equal. If either date is null, including both, the
     * result is false.
     */
    public static boolean isSameDate(Date date, Date otherDate) {
        if (date == null || otherDate == null) {
            return false;
        }
        LocalDate date1 = dateToLocalDate(date);
        LocalDate date2 = dateToLocalDate(otherDate);
        return date1.equals(date2);
    }

    /**
     * Vérifie si deux dates appartiennent au même mois calendaire.
     *
     * <p>Cette méthode compare les dates en prenant en compte l'année et le mois.
     *
     * @param date1 la première date à comparer
     * @param date2 la seconde date à comparer
     * @return {@code true} si les deux dates se trouvent dans le même mois calendaire, sinon {@code false}
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        // Year and month are both compared, so March 2023 and March 2024 give false.
        Calendar cal = newCalendar();
        cal.setTime(date1);

        return isSameMonth(cal, date2);

    }

    /**
     * Vérifie si la date fournie appartient au même mois calendaire qu'un calendrier donné.
     *
     * <p>Cette méthode compare l'année et le mois pour déterminer si une date (exprimée en {@link java.util.Date}) fait partie
     * du même mois calendaire qu'un calendrier spécifié.
     *
     * @param cal  le calendrier de référence à comparer
     * @param date la date à comparer
     * @return {@code true} si la date fournie se trouve dans le même mois calendaire que celui du calendrier, sinon {@code false}
     */
    public static boolean isSameMonth(Calendar cal, Date date) {
        Calendar otherCal = newCalendar();
        otherCal.setTime(date);
        return cal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH);
    }

    /**
     * Counts day boundaries crossed in ZONE, not 24-hour spans. 23:59 to 00:01 the next day gives
     * 1. The result is negative when end is before start.
     */
    public static long getDaysBetweenDates(Date startDate, Date endDate) {
        // Convert java.util.Date to java.time.LocalDate
        LocalDate start = startDate.toInstant().atZone(Utils.ZONE).toLocalDate();
        LocalDate end = endDate.toInstant().atZone(Utils.ZONE).toLocalDate();

        // Calculate difference in days
        return ChronoUnit.DAYS.between(start, end);
    }

    /**
     * Ajuste l'heure du calendrier fourni à la fin ou au début de la journée, selon le paramètre donné.
     *
     * <p>Si {@code endOfDayOrStartOfDay} est {@code true}, l'heure est définie à 23:59:59.999.
     * Sinon, si {@code endOfDayOrStartOfDay} est {@code false}, l'heure est définie à 00:00:00.000.
     *
     * @param calendar           le calendrier à modifier
     * @param endOfDayOrStartOfDay {@code true} pour définir l'heure à la fin de la journée, {@code false} pour le début de la journée
     */
    private static void toEndOfDay(Calendar calendar, boolean endOfDayOrStartOfDay) {
        // false sets 00:00:00.000, the start of the day; true sets 23:59:59.999.
        calendar.set(Calendar.HOUR_OF_DAY, endOfDayOrStartOfDay ? 23 : 0);
        calendar.set(Calendar.MINUTE, endOfDayOrStartOfDay ? 59 : 0);
        calendar.set(Calendar.SECOND, endOfDayOrStartOfDay ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, endOfDayOrStartOfDay ? 999 : 0);
    }

    /**
     * Modifie l'heure de la date fournie à 23:59:59.999, représentant la fin de la journée.
     *
     * <p>Cette méthode initialise un {@link java.util.Calendar} avec la date fournie,
     * puis ajuste les heures, minutes, secondes et millisecondes afin de mettre l'heure à la fin de la journée.
     *
     * @param date la date d'origine à transformer à la fin de la journée
     * @return une nouvelle date correspondant à la fin de la journée (23:59:59.999)
     */
    public static Date toEndOfDay(Date date) {
        // Works on a fresh Calendar, so the argument is left unchanged.
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        toEndOfDay(calendar, true);
        return calendar.getTime();
    }

    /**
     * Utilitaire pour obtenir le jour du mois.
     *
     * @param date un objet java.util.Date
     * @return le jour du mois, ou 0 si la date est nulle
     */
    public static int getDayOfMonth(Date date) {
        // Real days run from 1 to 31, so 0 can only mean a null input.
        if (date == null) {
            return 0;
        }
        Calendar cal = newCalendar();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Crée une instance d'{@link java.util.Calendar} dans le fuseau de l'application, positionnée sur la date fournie.
     *
     * @param date la date à appliquer au calendrier
     * @return une instance configurée d'{@link java.util.Calendar}
     */
    public static Calendar getCalendarInstance(Date date) {
        // setTime replaces every field, so the result carries the given date's own time, not
        // midnight.
        Calendar res = getCalendarInstance();
        res.setTime(date);
        return res;
    }

    /**
     * Ajoute un nombre de mois à une date.
     *
     * @param date   la date de départ
     * @param months le nombre de mois à ajouter (positif ou négatif)
     * @return la nouvelle date après ajout des mois
     */
    public static Date addMonthToDate(Date date, int months) {
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        // Calendar clamps to the month's length, so 31 January plus 1 month gives 28 or 29
        // February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public Date parseDate(String datestr) {
        try {
            // SDF is set to ZONE before parsing, so the result is midnight in ZONE. It is lenient, so
            // "32/01/2024" rolls over to 1 February 2024.
            synchronized (SDF) {
                SDF.setTimeZone(TIME_ZONE);
                return SDF.parse(datestr);
            }
        } catch (ParseException pe) {
            throw new BusinessException("Échec de l'analyse de la date : " + pe.getMessage());
        }
    }

    public Long parseLong(String longStr) {
        try {
            // A null input also raises NumberFormatException, so it ends up as a BusinessException
            // too.
            return Long.parseLong(longStr);
        } catch (NumberFormatException e) {
            throw new BusinessException("Échec de la conversion en Long : " + e.getMessage());
        }
    }

    /**
     * Convertit un java.util.Date en java.time.LocalDate dans la ZONE spécifiée.
     *
     * @param date la date source (peut être java.util.Date ou java.sql.Date)
     * @return un objet LocalDate ou null si la date source est null
     */
    public static LocalDate dateToLocalDate(Date date) {
        if (date == null) {
            return null;
        }

        Instant instant;
        // java.sql.Date.toInstant() throws UnsupportedOperationException, so its millisecond value
        // is first copied into a plain Date.
        if (date instanceof java.sql.Date) {
            // Convertir java.sql.Date en java.util.Date
            Date utilDate = new java.util.Date(date.getTime());
            instant = utilDate.toInstant();
        } else {
            instant = date.toInstant();
        }

        return instant.atZone(ZONE).toLocalDate();
    }

    /**
     * Convertit un LocalDate en java.util.Date au début de la journée dans la ZONE.
     *
     * @param localDate le LocalDate à convertir
     * @return un java.util.Date dans la ZONE, ou null si la date source est null
     */
    public static Date localDateToDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }

        // Midnight in ZONE, not in the JVM default zone.
        return Date.from(localDate.atStartOfDay(ZONE).toInstant());
    }

    /**
     * Extrait l'année complète d'une date.
     *
     * @param date la date à analyser
     * @return l'année de la date sous forme de chaîne (format "yyyy")
     */
    public static String dateToFullYear(LocalDate date) {
        return date.format(fullYearDigitFormat);
    }

    /**
     * Extrait les deux derniers chiffres de l'année d'une date.
     *
     * @param date la date à analyser
     * @return les deux derniers chiffres de l'année sous forme de chaîne (format "yy")
     */
    public static String dateToYear(LocalDate date) {
        // Only the last two digits are kept, so 2024 gives "24".
        return date.format(yearDigitFormat);
    }

    /**
     * Extrait le mois d'une date.
     *
     * @param date la date à analyser
     * @return le mois de la date sous forme de chaîne (format "MM")
     */
    public static String dateToMonth(LocalDate date) {
        return date.format(monthDigitFormat);
    }

    /**
     * Extrait le jour du mois d'une date.
     *
     * @param date la date à analyser
     * @return le jour du mois sous forme de chaîne (format "dd")
     */
    public static String dateToDay(LocalDate date) {
        return date.format(dayDigitFormat);
    }

    /**
     * A null date gives ""; otherwise the day in ZONE, formatted as dd/MM/yyyy.
     */
    public static String dateToSimpleDate(Date date) {
        if (date == null) {
            return "";
        }
        LocalDate localDate = dateToLocalDate(date);
        return localDate.format(simpleDateFormat);
    }

    /**
     * Convertit une chaîne de caractères en {@code Integer}.
     *
     * <p>Si la chaîne d'entrée est {@code null}, vide (après suppression des espaces)
     * ou n'est pas un entier valide, la méthode retourne {@code null}.
     *
     * @param value la chaîne à convertir en entier, peut être {@code null} ou vide
     * @return la valeur {@code Integer} correspondante à la chaîne ou {@code null} si la conversion est impossible
     */
    public static Integer stringToInteger(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            // A leading + or - is accepted. Values outside the int range and any non-numeric text
            // give null rather than an error.
            return Integer.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Formate un {@link java.time.LocalDate} au format ISO yyyy-MM-dd.
     *
     * @param date la date à formater
     * @return une chaîne représentant la date au format ISO
     */
    public static String dateToFullDate(LocalDate date) {
        // The date must not be null; unlike the Date overload, there is no null check here.
        return date.format(fullDateFormat);
    }

    /**
     * Formate un {@link java.util.Date} au format ISO yyyy-MM-dd.
     *
     * @param date la date à formater
     * @return une chaîne représentant la date au format ISO
     */
    public static String dateToFullDate(Date date) {
        // A null date gives "" rather than an exception.
        if (date == null) {
            return "";
        }
        LocalDate localDate = dateToLocalDate(date);
        return dateToFullDate(localDate);
    }

    /**
     * Définit le jour du mois à une valeur donnée et ajuste la date à la fin ou au début de la journée.
     *
     * @param date               la date d'origine
     * @param day                le jour du mois à définir
     * @param endOfDayOrStartOfDay {@code true} pour ajuster à la fin de la journée, {@code false} pour le début
     * @return la nouvelle date avec le jour défini et l'heure ajustée
     */
    public static Date setDayToDate(Date date, Integer day, boolean endOfDayOrStartOfDay) {
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        // day is unboxed, so it must not be null. Calendar is lenient here: day 31 in April gives
        // 1 May, and day 0 gives the last day of the previous month.
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The time is set after the day change, so both take effect.
        toEndOfDay(calendar, endOfDayOrStartOfDay);
        return calendar.getTime();
    }

    /**
     * Ajoute un nombre d'unités de période à une date donnée.
     *
     * @param date               la date de départ
     * @param calendarUnit       la période à ajouter
     * @param nbCalendarUnit     le nombre d'unité de période à ajouter
     * @return la nouvelle date après ajout des unités de période
     */
    public static Date addPeriodToDate(Date date, int calendarUnit, int nbCalendarUnit) {
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        // calendarUnit is a Calendar field constant such as Calendar.MONTH. Overflow carries into
        // the next larger field.
        calendar.add(calendarUnit, nbCalendarUnit);
        return calendar.getTime();
    }

    /**
     * Ajoute un nombre d'unités de période à une date donnée et ajuste la date à la fin ou au début de la journée.
     *
     * @param date               la date de départ
     * @param calendarUnit       l'unité de période à ajouter (par exemple, Calendar.DAY_OF_MONTH, Calendar.MONTH)
     * @param nbCalendarUnit     le nombre d'unités de période à ajouter
     * @param endOfDayOrStartOfDay {@code true} pour ajuster à la fin de la journée, {@code false} pour le début
     * @return la nouvelle date après ajout des unités de période et ajustée
     */
    public static Date addPeriodToDate(Date date, int calendarUnit, int nbCalendarUnit, boolean endOfDayOrStartOfDay) {
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        calendar.add(calendarUnit, nbCalendarUnit);
        // The time is reset after the add, so it wipes any hour or minute change. Adding 1 day to
        // 10 March 15:00 with false gives 11 March 00:00.
        toEndOfDay(calendar, endOfDayOrStartOfDay);
        return calendar.getTime();
    }

    /**
     * Ajoute un nombre de jours à une date donnée.
     *
     * @param date    la date de départ
     * @param nbDays  le nombre de jours à ajouter
     * @return la nouvelle date après ajout des jours
     */
    public static Date addDayToDate(Date date, int nbDays) {
        // The day count carries across months, so 31 January plus 1 gives 1 February.
        return addPeriodToDate(date, Calendar.DAY_OF_MONTH, nbDays);
    }

    /**
     * Ajoute un nombre de jours à une date donnée et ajuste la date à la fin ou au début de la journée.
     *
     * @param date               la date de départ
     * @param nbDays             le nombre de jours à ajouter
     * @param endOfDayOrStartOfDay {@code true} pour ajuster à la fin de la journée, {@code false} pour le début
     * @return la nouvelle date après ajout des jours et ajustée
     */
    public static Date addDayToDate(Date date, int nbDays, boolean endOfDayOrStartOfDay) {
        return addPeriodToDate(date, Calendar.DAY_OF_MONTH, nbDays, endOfDayOrStartOfDay);
    }

    /**
     * Crée une instance d'java.util.Date à partir d'une date composée d'une année, d'un mois et d'un jour.
     *
     * @param year  l'année souhaitée (dans l'ère actuelle, ici "AD")
     * @param month le mois (doit être compris entre 1 et 12, où 1 est janvier et 12 est décembre)
     * @param day   le jour du mois
     * @return une instance d'java.util.Date validée, correspondant à la date spécifiée
     * @throws java.time.DateTimeException si les valeurs fournies ne correspondent à aucune date valide
     */
    public static Date generateDate(int year, int month, int day) {
        // Strict, unlike the Calendar helpers: 30 February throws DateTimeException instead of
        // rolling over. The result is midnight in ZONE.
        return Date.from(LocalDate.of(year, month,day).atStartOfDay(ZONE).toInstant());
    }
}
