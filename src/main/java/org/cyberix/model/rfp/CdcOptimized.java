/*
 * Holds a regular time series of power values: a list of zoned dates and a parallel double array
 * in which NaN marks a missing point, plus an optional Curve whose BinaryCurve carries the same
 * values as 8-byte little-endian doubles. Constructors build the grid through remplirCdc, which
 * counts points with calculerNbPoints, regenerates dates with reconstruireDates and then lets
 * initCurve attach a Curve if none exists. Other operations reshape the grid in place (extendCdc,
 * reduceCdc, changerPas, mergeCdc), project or copy it, combine series point by point, or
 * aggregate values into sums, averages and counts. Index i of cdcDates labels puissances[i], and
 * cdcDateDebut/cdcDateFin are expected to match the list ends, so any change to one must keep the
 * others aligned. Missing-value repair searches the same grid for weekly neighbours and for the
 * holidays built from the Easter computation.
 */
package org.cyberix.model.rfp;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.cyberix.admin.exception.BusinessException;

public class CdcOptimized {

	/**
	 * Bounds set by remplirCdc and setStartEndDates are converted to this zone, and isPeakHour
	 * reads hour and weekday in it, so peak classification follows Paris wall-clock time whatever
	 * zone the input dates carry.
	 */
	private static final ZoneId currentZoneId = ZoneId.of("Europe/Paris");

	/**
	 * First grid instant; methods such as getDateIndex and count() use it as the series start, so
	 * it should equal cdcDates.get(0).
	 */
	private ZonedDateTime cdcDateDebut;
	/**
	 * Last grid instant; reconstruireDates(int) resets it to the last generated date.
	 */
	private ZonedDateTime cdcDateFin;
	/**
	 * Grid step; stays null on the no-arg constructor until checkDiscontinuity, remplirCdc or a
	 * setter fills it.
	 */
	private StepEnum cdcPas;
	/**
	 * Ascending dates, one per entry of puissances; most methods index both with the same
	 * position.
	 */
	private List<ZonedDateTime> cdcDates;
	private String libelle;
	private Boolean erreurBin;
	private Long crbId;

	// Backing store: NaN encodes "missing" 
	private double[] puissances = new double[0];	
	
	/**
	 * Persistent form of the series. Only the methods that call setData on its BinaryCurve refresh
	 * those bytes; the arithmetic methods change just the array.
	 */
	private Curve curve;
	/**
	 * Set only by recopier and setBinaryCurve; the rest of the class reaches the bytes through
	 * curve.getBinaryCurve() instead.
	 */
	private BinaryCurve binaryCurve;

	/**
	 * Constructors
	 */
	public CdcOptimized() {}

	/**
	 * Builds a series from explicit dates and values: the step comes from the first two dates,
	 * every gap is validated, a grid over the same range is built, and the given dates and values
	 * then replace the generated ones. Example: dates 00:00, 00:30, 01:00 with three values give
	 * SemiHoraire and a three-point grid.
	 */
	public CdcOptimized(List<ZonedDateTime> dates, double[] puissances) {
		// Must run first because it sets cdcPas, which the remplirCdc call reads; fewer than two
		// dates throw here.
		checkDiscontinuity(dates);
		if (dates.size() != puissances.length) {
			throw new BusinessException("Dates and puissances lists should have the same size");
		}
		// Builds the grid and, through initCurve, a Curve whose bytes encode the zero-filled grid,
		// so the sync at the end is what writes the given values into the curve.
		remplirCdc(cdcPas, dates.get(0), dates.get(dates.size() - 1));
		// The caller's list is stored as is, so later changes to it show up here.
		setCdcDates(dates);
		// Stored by reference: in-place operations such as multiplyBy also change the caller's
		// array.
		setRawPuissances(puissances);
		if (this.curve != null && this.curve.getBinaryCurve() != null) {
			this.curve.getBinaryCurve().setData(convertDoublesToBytes(this.puissances));
		}
	}
	
	/**
	 * Derives cdcPas from the first gap and requires each later gap to equal one step, throwing a
	 * BusinessException naming the period, and the curve type when a curve is attached, on the
	 * first mismatch.
	 */
	private void checkDiscontinuity(List<ZonedDateTime> dates) {
		int n;
		
		if (dates.size() < 2) {
			throw new BusinessException("Not enough dates to determine step");
		}
		cdcPas = getStepEnum(dates.get(1), dates.get(0));
		// Daily gaps are checked with plusDays, so a 23- or 25-hour day at a clock change still
		// counts as one step.
		if (cdcPas == StepEnum.Journalier) {
			for (int i = 1; i < dates.size(); i++) {
				if (!dates.get(i - 1).plusDays(1).isEqual(dates.get(i))) {
					StringBuilder msg = new StringBuilder("Discontinuity in dates for the period ") 									
							.append(dates.get(0).toLocalDate())
							.append(" to ")
							.append(dates.get(dates.size() - 1).toLocalDate());
					if (curve != null && curve.getCurveType() != null) {
						msg.append(" for ").append(curve.getCurveType());
					}
					throw new BusinessException(msg.toString());
				}
			}
		} else {
			// Points per hour, e.g. 4 for QuinzeMinutes, so every gap must be 60 / 4 = 15 minutes.
			n = calculerNbPtsParHeure(cdcPas);
			for (int i = 1; i < dates.size(); i++) {
				// MINUTES.between measures instants, so a sub-daily series must be evenly spaced
				// in absolute time across clock changes.
				if (ChronoUnit.MINUTES.between(dates.get(i - 1), dates.get(i)) != 60 / n) {
					StringBuilder msg = new StringBuilder("Discontinuity in dates for the period ")
							.append(dates.get(0).toLocalDate())
							.append(" to ")
							.append(dates.get(dates.size() - 1).toLocalDate());
					if (curve != null && curve.getCurveType() != null) {
						msg.append(" for ").append(curve.getCurveType());
					}
					throw new BusinessException(msg.toString());
				}
			}
		}
	}

	/**
	 * Decodes the curve's stored bytes and delegates, so the curve must already hold a BinaryCurve
	 * with data.
	 */
	public CdcOptimized(Curve curve) {
		this(curve, convertBytesToDoubles(curve.getBinaryCurve().getData()));
	}

	/**
	 * Average minutes between two values, rounded. For example, 00:00 to 23:30 and 48 values give
	 * 1410 / 47 = 30.
	 * A start after the end, or a duration with no matching step, gives null.
	 */
	public StepEnum getStepFromDatesAndValues(ZonedDateTime start, ZonedDateTime end, double[] values) {
		try {
			if (start.isAfter(end)) {
				throw new BusinessException("Start date is after end date");
			}
			// Minutes between the bounds, split over values.length - 1 gaps and rounded; with one
			// value the float division by zero does not throw and its rounded result goes to the
			// step lookup.
			long diff = ChronoUnit.MINUTES.between(start, end);
			float durationInMinutes = Math.round(diff / (float) (values.length - 1));
			try {
				// Any exception from the lookup is swallowed, so callers must read null as "no
				// step could be deduced".
				return StepEnum.fromDurationInMinutes((int) durationInMinutes);
			} catch (Exception e) {
				// if duration in minutes is not valid, return null
			}
			return null;
		} catch (BusinessException e) {
			// if start date is after end date, return null
			return null;
		}
	}

	/**
	 * Trusts the value count over the stored step: when the step implied by the curve dates and
	 * the number of values differs, the curve's step is overwritten before the grid is built.
	 * Example: 00:00 to 23:00 with 24 values gives 1380 / 23 = 60 minutes, so Horaire even if the
	 * curve said SemiHoraire.
	 */
	public CdcOptimized(Curve curve, double[] puissances) {
		StepEnum deducedStep = getStepFromDatesAndValues(curve.getStartDate(), curve.getEndDate(), puissances);
		if (deducedStep != null && deducedStep != curve.getStep()) {
			// if the step deduced from values is different from the step in the curve
			// we use the deduced step and update the curve step
			this.cdcPas = deducedStep;
			curve.setStep(deducedStep);
		}
		// The grid uses curve.getStep(), which already holds any deduced step. this.curve is still
		// null here, so initCurve builds a separate Curve that the next assignment replaces.
		remplirCdc(curve.getStep(), curve.getStartDate(), curve.getEndDate());
		this.curve = curve;
		// The decoded values replace the zero-filled array as they are.
		setRawPuissances(puissances);
	}

	/**
	 * A reversed range, or a single instant with a sub-daily step, returns early and leaves
	 * cdcDates null and puissances empty; projectCdc detects this case through the null date list.
	 */
	public CdcOptimized(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin) {
		if (debut.isAfter(fin)) {
			return;
		}
		// except if debut and fin are equal and pas not daily
		if (debut.isEqual(fin) && pas != StepEnum.Journalier) {
			return;
		}
		remplirCdc(pas, debut, fin);
	}

	/**
	 * Same early returns as the previous constructor; a null default fills the grid with NaN, i.e.
	 * all points missing.
	 */
	public CdcOptimized(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin, Double defaultValue) {
		if (debut.isAfter(fin)) {
			return;
		}
		// except if debut and fin are equal and pas not daily
		if (debut.isEqual(fin) && pas != StepEnum.Journalier) {
			return;
		}
		remplirCdc(pas, debut, fin, defaultValue == null ? Double.NaN : defaultValue.doubleValue());
	}

	/**
	 * No range check here: when calculerNbPoints gives zero or less, remplirCdc leaves cdcDates
	 * null. Points start as NaN when includeNaN is true, otherwise 0.0.
	 */
	public CdcOptimized(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin, boolean includeNaN) {
		remplirCdc(pas, debut, fin, includeNaN ? Double.NaN : 0.0);
	}
	
	/**
	 * Package-private and by reference; no copy and no length check against cdcDates.
	 */
	void setRawPuissances(double[] p) {
		this.puissances = p;
	}
	
	/**
	 * Project the cdc to a new time step and date range.
	 * 
	 * @param debut
	 * @param fin
	 * @param targetPas the target time step
	 * @return
	 */
	public CdcOptimized projectCdc(ZonedDateTime debut, ZonedDateTime fin, StepEnum targetPas) {
		return projectCdc(debut, fin, targetPas, false);
	}

	/**
	 * Copies values onto a fresh targetPas grid over [debut, fin] by position, not by time: once
	 * the first shared date is aligned, values are copied one slot per value with no resampling,
	 * so with a different step each copied value lands on the next target slot whatever its own
	 * date.
	 */
	public CdcOptimized projectCdc(ZonedDateTime debut, ZonedDateTime fin, StepEnum targetPas, boolean ajouterNaN) {
		CdcOptimized retour;
		
		// Null bounds return this very instance, so changes to the result also change this series.
		if (debut == null || fin == null) {
			return this;
		}
		// Same step and bounds give an independent copy through recopier.
		if (cdcPas == targetPas 
				&& debut.equals(this.cdcDateDebut) 
					&& fin.equals(this.cdcDateFin)) {
			return this.recopier();
		} else {
			retour = new CdcOptimized(targetPas, debut, fin, ajouterNaN);
		}

		int pos = 0;
		int posRetour = 0;

		// Null dates mean the constructor returned early (reversed range or a zero-length
		// sub-daily range); maxJour tests the returned null.
		if (retour.cdcDates == null) {
			return null;
		}

		// Target slots before this series starts are skipped and keep their fill value (NaN when
		// ajouterNaN, else 0.0).
		while (posRetour < retour.cdcDates.size() && retour.cdcDates.get(posRetour).isBefore(this.cdcDateDebut)) {
			posRetour++;
		}
		// Skips source points earlier than the first remaining target slot. Example: hourly source
		// from 00:00 and target from 03:00 leave posRetour at 0 and advance pos to 3, so retour[0]
		// receives puissances[3].
		while (pos < cdcDates.size() && posRetour < retour.cdcDates.size() && cdcDates.get(pos).isBefore(retour.cdcDates.get(posRetour))) {
			pos++;
		}
		
		// Stops when either array ends; target slots after the source's last value keep their fill
		// value.
		while (posRetour < retour.puissances.length && pos < puissances.length) {
			retour.puissances[posRetour] = puissances[pos];
			pos++;
			posRetour++;
		}

		
		return retour;
	}

	/**
	 * Grows the series in place to cover [debut, fin] with the current step, filling new points
	 * with defaultValue (NaN when null). It never shrinks: a bound inside the current range leaves
	 * that side unchanged.
	 */
	public void extendCdc(ZonedDateTime debut, ZonedDateTime fin, Double defaultValue) {
		double effectiveDefault;
		ZonedDateTime effectiveStart;
		ZonedDateTime effectiveEnd;
		List<ZonedDateTime> newDates;
		List<double[]> mergeSegments;
		int reqSize;
		double[] result;
		int offset;
		
		if (debut.isEqual(cdcDateDebut) && fin.isEqual(cdcDateFin)) {
			return;
		}
		effectiveDefault = defaultValue == null ? Double.NaN : defaultValue.doubleValue();
		// debut is used only when strictly earlier than the current start; the end is chosen the
		// same way, only when strictly later.
		effectiveStart = !cdcDateDebut.isBefore(debut) && !cdcDateDebut.isEqual(debut) ? debut : cdcDateDebut;
		effectiveEnd = !cdcDateFin.isAfter(fin) && !cdcDateFin.isEqual(fin) ? fin : cdcDateFin;

		// Read only for sub-daily steps; daily steps advance by calendar day.
		int stepMins = cdcPas.getDurationInMinutes();

		newDates = new ArrayList<>();
		mergeSegments = new ArrayList<>();

		// New dates are generated forward from effectiveStart until reaching the old start, so
		// debut should sit on the grid for the last one to fall exactly one step before it.
		// Example: hourly series from 10:00 and debut 07:00 add 07:00, 08:00, 09:00 with three
		// default values.
		if (effectiveStart.isBefore(cdcDateDebut)) {
			int before = 0;
			ZonedDateTime d = effectiveStart;
			while (d.isBefore(cdcDateDebut)) {
				newDates.add(d);
				before++;
				d = cdcPas == StepEnum.Journalier ? d.plusDays(1) : d.plusMinutes(stepMins);
			}
			// Segments are concatenated in order: leading fill, existing values, trailing fill,
			// matching the order of newDates.
			mergeSegments.add(allocate(before, effectiveDefault));
			newDates.addAll(cdcDates);
			mergeSegments.add(puissances);
		} else {
			newDates.addAll(cdcDates);
			mergeSegments.add(puissances);
		}

		// Trailing dates start one step after the current end and include effectiveEnd when it
		// lands on the grid.
		if (effectiveEnd.isAfter(cdcDateFin)) {
			ZonedDateTime d = cdcPas == StepEnum.Journalier
					? cdcDateFin.plusDays(1)
					: cdcDateFin.plusMinutes(stepMins);
			List<ZonedDateTime> after = new ArrayList<>();
			while (!d.isAfter(effectiveEnd)) {
				after.add(d);
				d = cdcPas == StepEnum.Journalier ? d.plusDays(1) : d.plusMinutes(stepMins);
			}
			mergeSegments.add(allocate(after.size(), effectiveDefault));
			newDates.addAll(after);
		}

		// Total length of the merged array, equal to newDates.size().
		reqSize = 0;
		for (double[] arr : mergeSegments) {
			reqSize += arr.length;
		}
		result = new double[reqSize];
		offset = 0;
		for (double[] arr : mergeSegments) {
			System.arraycopy(arr, 0, result, offset, arr.length);
			offset += arr.length;
		}

		// The array is replaced, not resized, so references to the old puissances no longer track
		// this series.
		this.cdcDates = newDates;
		this.puissances = result;
		// Requires a non-null curve; it only widens the curve's recorded dates and copies them
		// back into the bounds.
		setStartEndDates();
	}

	/**
	 * Fill the cdc with default values according to starting date and ending date
	 * and pas
	 * 
	 * @param pas
	 * @param debut
	 * @param fin
	 */
	private void remplirCdc(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin) {
		// Zero fill, so constructors using this overload start with 0.0 values rather than missing
		// ones.
		remplirCdc(pas, debut, fin, 0.0); // or NaN
	}

	/**
	 * Counts points, allocates values filled with defaultValue, converts the bounds to Paris time
	 * and regenerates the dates, which also resets cdcDateFin to the last generated date. With a
	 * count of zero or less nothing here is set and cdcDates stays as it was.
	 */
	private void remplirCdc(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin, double defaultValue) {
		try {
			int nbPtsTotal = calculerNbPoints(pas, debut, fin);
			if (nbPtsTotal > 0) {
				cdcDates = new ArrayList<>(nbPtsTotal);
				puissances = allocate(nbPtsTotal, defaultValue);
				this.cdcDateDebut = debut.withZoneSameInstant(currentZoneId);
				this.cdcDateFin = fin.withZoneSameInstant(currentZoneId);
				this.cdcPas = pas;
				reconstruireDates(nbPtsTotal);
			}
			// Runs even when no grid was built; it creates a curve only when none is attached.
			initCurve();
		} catch (Exception e) {
			// Every failure, including a BusinessException from inside, is rewrapped in a new
			// BusinessException.
			throw new BusinessException(e);
		}
	}

	/**
	 * Returns a new series with its own Curve and bytes holding the points within [start, end];
	 * the bounds are stored as given even when the first and last kept dates differ from them.
	 * Throws when no point lies at or after start or none at or before end.
	 */
	public CdcOptimized getReducedCdc(ZonedDateTime start, ZonedDateTime end) {
		CdcOptimized result;
		int startIndex;
		int endIndex;
		
		result = new CdcOptimized();
		startIndex = getReducedStartDateIndex(start);
		endIndex = getReducedEndDateIndex(end);
		result.curve = new Curve();
		result.curve.setStartDate(start);
		result.curve.setEndDate(end);
		result.curve.setStep(cdcPas);
		result.curve.setBinaryCurve(new BinaryCurve());
		result.curve.getBinaryCurve().setCurve(result.curve);
		// The sub-list is copied, so the result's dates do not depend on this series' list.
		result.cdcDates = new ArrayList<>(cdcDates.subList(startIndex, endIndex + 1));
		result.puissances = Arrays.copyOfRange(puissances, startIndex, endIndex + 1);
		result.curve.getBinaryCurve().setData(convertDoublesToBytes(result.puissances));
		result.cdcDateDebut = start;
		result.cdcDateFin = end;
		result.cdcPas = cdcPas;
		return result;
	}

	/**
	 * Result of getCoverageStatus.
	 */
	public enum CoverageStatus {NONE, PARTIAL, FULL}

	/**
	 * Return the coverage status: NONE/PARTIAL/FULL of this cdc for the given date
	 * range
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public CoverageStatus getCoverageStatus(ZonedDateTime start, ZonedDateTime end) {
		int startIndex;
		int endIndex;
		long expectedCount;
		boolean hasValue;
		boolean hasMissing;
		int actualCount;
		
		try {
			startIndex = getReducedStartDateIndex(start);
			endIndex = getReducedEndDateIndex(end);
		} catch (BusinessException e) {
			return CoverageStatus.NONE;
		}
		// Point count a gap-free grid would hold over the range. Example: hourly, 00:00 to 23:00
		// gives 1380 / 60 + 1 = 24.
		expectedCount = Duration.between(start, end).toMinutes() / cdcPas.getDurationInMinutes() + 1L;

		// endIndex below startIndex happens when the whole range falls between two grid points.
		if (startIndex < 0 || endIndex < startIndex) {
			return CoverageStatus.NONE;
		}

		hasValue = false;
		hasMissing = false;
		actualCount = 0;

		for (int i = startIndex; i <= endIndex; i++) {
			if (!isMissing(puissances[i])) {
				hasValue = true;
				actualCount++;
			} else {
				hasMissing = true;
			}
		}

		if (!hasValue) {
			return CoverageStatus.NONE;
		}
		// PARTIAL when any point in range is NaN or fewer points exist than expected, e.g. a range
		// running past the series ends. Example: 24 expected and 20 valued points present gives
		// PARTIAL.
		if (hasMissing || actualCount != expectedCount) {
			return CoverageStatus.PARTIAL;
		}
		return CoverageStatus.FULL;
	}

	/**
	 * Varargs form of sumCdcs(List), with the same validation.
	 */
	public static CdcOptimized sumCdcs(CdcOptimized... cdcs) {
		return sumCdcs(List.of(cdcs));
	}

	/**
	 * Adds incr to each valued point; NaN points stay missing and a null increment changes
	 * nothing.
	 */
	public void incrementValue(Double incr) {
		if (incr == null) {
			return;
		}
		int i;
		double v;
		
		double inc = incr.doubleValue();
		for (i = 0; i < puissances.length; i++) {
			v = puissances[i];
			if (!isMissing(v)) {
				puissances[i] = v + inc;
			}
		}
	}
	

	/**
	 * Widens every input in place to the union of their ranges, padding with NaN, then sums them,
	 * so the inputs stay modified. Inputs need the same step, and an empty list throws from the
	 * start-date lookup.
	 */
	public static CdcOptimized sumAndExtendCdcs(List<CdcOptimized> cdcs) {
		ZonedDateTime minStartDate;
		ZonedDateTime maxEndDate;
		
		minStartDate = cdcs.stream().map(CdcOptimized::getCdcDateDebut).min(ChronoZonedDateTime::compareTo).orElseThrow(() -> new BusinessException("No start date found"));
		maxEndDate = cdcs.stream().map(CdcOptimized::getCdcDateFin).max(ChronoZonedDateTime::compareTo).orElseThrow(() -> new BusinessException("No end date found"));
		// Each extension ends in setStartEndDates, so every input needs a Curve.
		cdcs.forEach(cdc -> cdc.extendCdc(minStartDate, maxEndDate, null));
		return sumCdcs(cdcs);
	}

	/**
	 * In place; missing points are not passed to the operator.
	 */
	public void applyMethod(DoubleUnaryOperator method) {
		int i;
		double v;
		
		for (i = 0; i < puissances.length; i++) {
			v = puissances[i];
			if (!isMissing(v)) {
				puissances[i] = method.applyAsDouble(v);
			}
		}
	}

	/**
	 * A null result becomes NaN, so the function can mark a point as missing.
	 */
	public void applyMethod(Function<Double, Double> method) {
		int i;
		Double result;
		
		for (i = 0; i < puissances.length; i++) {
			if (!isMissing(puissances[i])) {
				result = method.apply(puissances[i]);
				puissances[i] = result == null ? Double.NaN : result.doubleValue();
			}
		}
	}

	/**
	 * Only the lengths must match; dates are not compared. A point missing on either side becomes
	 * NaN.
	 */
	public void applyMethod(DoubleBinaryOperator method, CdcOptimized cdc) {
		int i;
		double v1;
		double v2;
		
		if(cdc.puissances.length != puissances.length) {
			throw new BusinessException("Cdcs have different sizes");
		}
		for (i = 0; i < puissances.length; i++) {
			v1 = puissances[i];
			v2 = cdc.puissances[i];
			puissances[i] = (isMissing(v1) || isMissing(v2))? Double.NaN : method.applyAsDouble(v1, v2);
		}
	}

	/**
	 * Unlike the DoubleBinaryOperator form, the function is called at every index, with null for a
	 * missing side, so it decides how gaps combine.
	 */
	public void applyMethod(CdcOptimized other, BiFunction<Double, Double, Double> method) {
		if (other.puissances.length != puissances.length) {
			throw new BusinessException("Cdcs have different sizes");
		}
		for (int i = 0; i < puissances.length; i++) {
			Double v1 = isMissing(puissances[i]) ? null : Double.valueOf(puissances[i]);
			Double v2 = isMissing(other.puissances[i]) ? null : Double.valueOf(other.puissances[i]);
			Double r = method.apply(v1, v2);
			puissances[i] = r == null ? Double.NaN : r.doubleValue();
		}
	}

	/**
	 * Scans from the end and returns the date of the last valued point with hour and minute set to
	 * zero; throws when every point is missing.
	 */
	public ZonedDateTime getLastNonNullValueDate() {
		for (int i = puissances.length - 1; i >= 0; i--) {
			if (!isMissing(puissances[i])) {
				return cdcDates.get(i).withHour(0).withMinute(0);
			}
		}
		throw new BusinessException("No non-null value found in the CDC");
	}

	/**
	 * Point-wise sum of series sharing start, end and step. Missing inputs are skipped, and an
	 * index where all are missing gets 0.0, not NaN, because s starts at zero. Example: [NaN, NaN]
	 * plus [5, NaN] gives [5, 0].
	 */
	public static CdcOptimized sumCdcs(List<CdcOptimized> cdcs) {
		CdcOptimized first, sum;
		
		if (cdcs.isEmpty()) {
			throw new BusinessException("No Cdcs to sum");
		}
		first = cdcs.get(0);
		// Validate
		for (CdcOptimized cdc : cdcs) {
			if (!first.getCdcDateDebut().isEqual(cdc.getCdcDateDebut()) || !first.getCdcDateFin().isEqual(cdc.getCdcDateFin()) || first.getCdcPas() != cdc.getCdcPas()) {
				throw new BusinessException("Cdcs have different start/end dates or steps");
			}
		}

		// Initialise the sum array filled with NaN (all missing)
		sum = new CdcOptimized(first.getCdcPas(), first.getCdcDateDebut(), first.getCdcDateFin(), (Double) null);

		// Parallel sum
		final int len = sum.puissances.length;
		// Each index is written by exactly one task, so the parallel loop needs no locking on
		// sum.puissances.
		IntStream.range(0, len).parallel().forEach(idx -> {
			// Sum all non-missing values for this index
			double s = 0.0;
			for (CdcOptimized cdc : cdcs) {
				double v = cdc.puissances[idx];
				if (!isMissing(v)) {
					s += v;
				}
			}
			// Store result
			sum.puissances[idx] = s;
		});		
		return sum;
	}

	/**
	 * Fits the series in place to [start, end]: first widens with NaN so both bounds exist, then
	 * keeps only the points between them. A non-null curve is required.
	 */
	public void reduceCdc(ZonedDateTime start, ZonedDateTime end) {
		int startIndex;
		int endIndex;
		
		extendCdc(start, end, null);
		startIndex = getReducedStartDateIndex(start);
		endIndex = getReducedEndDateIndex(end);
		// subList is a view backed by the extended list.
		cdcDates = cdcDates.subList(startIndex, endIndex + 1);
		puissances = Arrays.copyOfRange(puissances, startIndex, endIndex + 1);
		// setStartEndDates only widens the curve's dates, so the explicit assignments that follow
		// are what narrow the bounds and the curve.
		setStartEndDates();
		cdcDateDebut = start;
		cdcDateFin = end;
		curve.setStartDate(start);
		curve.setEndDate(end);
	}

	/**
	 * Linear scan for the first index whose date is at or after start; when every date is earlier
	 * it throws with the curve type, so curve must be non-null.
	 */
	public int getReducedStartDateIndex(ZonedDateTime start) {
		for (int i = 0; i < cdcDates.size(); i++) {
			if (!cdcDates.get(i).isBefore(start)) {
				return i;
			}
		}
		throw new BusinessException(
				"Données non trouvées pour la courbe " + curve.getCurveType() + ", date de début: " + start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	/**
	 * Scans backwards for the last index whose date is at or before end; same throw and curve
	 * requirement.
	 */
	public int getReducedEndDateIndex(ZonedDateTime end) {
		for (int i = cdcDates.size() - 1; i >= 0; i--) {
			if (!cdcDates.get(i).isAfter(end)) {
				return i;
			}
		}
		throw new BusinessException(
				"Données non trouvées pour la courbe " + curve.getCurveType() + ", date de fin: " + end.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
	}

	/**
	 * Needs an exact match; a date between grid points throws as well.
	 */
	public int getDateIndex(ZonedDateTime date) {
		if (date.isBefore(cdcDateDebut) || date.isAfter(cdcDateFin)) {
			throw new BusinessException("Date not found in the CDC");
		}
		for (int i = 0; i < cdcDates.size(); i++) {
			if (cdcDates.get(i).isEqual(date)) {
				return i;
			}
		}
		throw new BusinessException("Date not found in the CDC");
	}
	
	/**
	 * True only when more than a full year separates the bounds.
	 */
	public boolean hasMinimumHistory() {
		return cdcDateFin.isAfter(cdcDateDebut.plusYears(1));
	}

	/**
	 * Counts points in range equal to value, or missing points when value is null; equality is
	 * exact on doubles.
	 */
	public Long countIf(Double value, ZonedDateTime start, ZonedDateTime end) {
		int startIndex;
		int endIndex;
		long c;
		int i;
		double v;
		
		startIndex = getReducedStartDateIndex(start);
		endIndex = getReducedEndDateIndex(end);

		c = 0;
		for (i = startIndex; i <= endIndex; i++) {
			v = puissances[i];
			if (value == null ? isMissing(v) : (!isMissing(v) && v == value.doubleValue())) {
				c++;
			}
		}
		return c;
	}

	/**
	 * With ignoreNulls false every slot counts, NaN ones included.
	 */
	public Long count(ZonedDateTime start, ZonedDateTime end, boolean ignoreNulls) {
		int startIndex;
		int endIndex;
		long c;
		int i;
		
		startIndex = getReducedStartDateIndex(start);
		endIndex = getReducedEndDateIndex(end);
		
		c = 0;
		for (i = startIndex; i <= endIndex; i++) {
			if (!ignoreNulls || !isMissing(puissances[i])) {
				c++;
			}
		}
		return c;
	}

	public Long count(ZonedDateTime start, ZonedDateTime end) {
		return count(start, end, false);
	}

	public Long count(boolean ignoreNulls) {
		return count(cdcDateDebut, cdcDateFin, ignoreNulls);
	}

	public Long count() {
		return count(false);
	}

	/**
	 * Whole-series form of countIf, with the same null and equality rules.
	 */
	public Long countIf(Double value) {
		long c;
		
		c = 0;
		for (double v : puissances) {
			if (value == null ? isMissing(v) : (!isMissing(v) && v == value.doubleValue())) {
				c++;
			}
		}
		return c;
	}

	/**
	 * One-year window ending at cdcDateFin, both ends inclusive.
	 */
	public Long countIfLastYear(Double value) {
		return countIf(value, cdcDateFin.minusYears(1), cdcDateFin);
	}

	/**
	 * Missing values are skipped; an all-missing series gives 0.0.
	 */
	public Double getSum() {
		double s;

		s = 0;
		for (double v : puissances) {
			if (!isMissing(v)) {
				s += v;
			}
		}
		return s;
	}

	public Double getSum(ZonedDateTime start, ZonedDateTime end) {
		int startIndex;
		int endIndex;
		double s;
		int i;
		
		startIndex = getReducedStartDateIndex(start);
		endIndex = getReducedEndDateIndex(end);
		
		s = 0;
		for (i = startIndex; i <= endIndex; i++) {
			if (!isMissing(puissances[i])) {
				s += puissances[i];
			}
		}
		return s;
	}

	public Double getSumLastYear() {
		return getSum(cdcDateFin.minusYears(1), cdcDateFin);
	}

	/**
	 * With ignoreNulls false missing points count as zero in the denominator: [2, NaN] gives 1.0,
	 * against 2.0 with true. NaN when nothing was counted.
	 */
	public Double getAverage(boolean ignoreNulls) {
		double s;
		long c;
		
		s = 0;
		c = 0;
		for (double v : puissances) {
			if (!ignoreNulls || !isMissing(v)) {
				if (!isMissing(v)) {
					s += v;
				}
				c++;
			}
		}
		return c == 0 ? Double.NaN : s / c;
	}

	public Double getAverage() {
		return getAverage(true);
	}

	/**
	 * Averages valued points in peak hours; returns 0.0 when there are none.
	 */
	public Double getPeakAverage(boolean ignoreNulls) {
		double s;
		long c;
		double v;

		s = 0.0;
		c = 0;
		for (int i = 0; i < puissances.length; i++) {
			v = puissances[i];
			if ((!ignoreNulls || !isMissing(v)) && isPeakHour(cdcDates.get(i)) && !isMissing(v)) {
				s += v;
				c++;
			}
		}
		return c == 0 ? 0.0 : s / c;
	}

	public Double getPeakAverage() {
		return getPeakAverage(true);
	}

	/**
	 * Averages valued off-peak points; throws when there are none, unlike getPeakAverage which
	 * returns 0.0.
	 */
	public Double getOffPeakAverage(boolean ignoreNulls) {
		double s;
		long c;
		double v;

		s = 0.0;
		c = 0;
		for (int i = 0; i < puissances.length; i++) {
			v = puissances[i];
			if ((!ignoreNulls || !isMissing(v)) && !isPeakHour(cdcDates.get(i)) && !isMissing(v)) {
				s += v;
				c++;
			}
		}
		if (c == 0) {
			throw new BusinessException("No off-peak data found");
		}
		return s / c;
	}

	public Double getOffPeakAverage() {
		return getOffPeakAverage(true);
	}

	/**
	 * return true if the date is a peak hour return false if the date is off peak
	 * hour
	 *
	 * @param date
	 * @return
	 */
	public static boolean isPeakHour(ZonedDateTime date) {
		// Convert the date into Paris time zone
		int h = date.withZoneSameInstant(currentZoneId).getHour();
		// Example: a Saturday at 10:00 gives dw 6, so off-peak though the hour lies within 8 to
		// 20. Holidays are not considered.
		int dw = date.withZoneSameInstant(currentZoneId).getDayOfWeek().getValue();
		// Peak hour from Monday to Friday from 8am to 8pm
		// Off peak hour otherwise, and all day on Saturday and Sunday
		return h >= 8 && h < 20 && dw >= 1 && dw <= 5;
	}

	/**
	 * Extends the divisor in place to this range, then divides index by index; a missing or zero
	 * divisor gives NaN. Both series must share step and grid for indices to line up, and the
	 * divisor needs a Curve for the extension.
	 */
	public void divideByCdc(CdcOptimized cdc) {
		cdc.extendCdc(cdcDateDebut, cdcDateFin, null);
		
		for (int i = 0; i < puissances.length; i++) {
			double v1 = puissances[i];
			double v2 = cdc.puissances[i];
			puissances[i] = (isMissing(v1) || isMissing(v2) || v2 == 0) ? Double.NaN : v1 / v2;
		}
	}

	/**
	 * A null coefficient changes nothing; missing points stay NaN.
	 */
	public void multiplyBy(Double coeff) {
		if (coeff == null) {
			return;
		}
		double c = coeff.doubleValue();
		for (int i = 0; i < puissances.length; i++) {
			double v = puissances[i];
			if (!isMissing(v)) {
				puissances[i] = v * c;
			}
		}
	}

	/**
	 * Returns null for a step not listed; callers pass the result to minus or plus.
	 */
	public Duration calculerIntervalle(StepEnum pas) {
		switch (pas) {
		case Horaire:
			return Duration.ofHours(1);
		case SemiHoraire:
			return Duration.ofMinutes(30);
		case DixMinutes:
			return Duration.ofMinutes(10);
		case CinqMinutes:
			return Duration.ofMinutes(5);
		case QuinzeMinutes:
			return Duration.ofMinutes(15);
		case Journalier:
			return Duration.ofDays(1);
		default:
			return null;
		}
	}

	/**
	 * Journalier returns 1 like Horaire; checkDiscontinuity divides 60 by this value, so an
	 * unlisted step returning 0 throws ArithmeticException there.
	 */
	public static int calculerNbPtsParHeure(StepEnum pas) {
		switch (pas) {
		case Horaire:
			return 1;
		case SemiHoraire:
			return 2;
		case DixMinutes:
			return 6;
		case CinqMinutes:
			return 12;
		case QuinzeMinutes:
			return 4;
		case Journalier:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Regenerates dates from cdcDateDebut until passing cdcDateFin; daily steps snap each
	 * following date to midnight. The length follows the bounds, not the value array, so callers
	 * must keep the bounds consistent with puissances.
	 */
	public void reconstruireDates() {
		ZonedDateTime current;
		
		current = cdcDateDebut;
		this.cdcDates = new ArrayList<>();
		while (!current.isAfter(cdcDateFin)) {
			cdcDates.add(current);
			current = cdcPas != StepEnum.Journalier
					? current.plusMinutes(cdcPas.getDurationInMinutes())
					: current.plusDays(1).withHour(0).withMinute(0);
		}
	}

	/**
	 * Builds exactly targetSize dates by offset from the start, then moves cdcDateFin, and the
	 * curve's end date, to the last one. Daily offsets keep local midnight across clock changes;
	 * sub-daily offsets keep equal instants. Example: SemiHoraire from 00:00 with targetSize 3
	 * gives 00:00, 00:30, 01:00. targetSize must be positive or the get of the last element
	 * throws.
	 */
	public void reconstruireDates(int targetSize) {
		// Collecting an ordered parallel stream keeps index order, so the dates stay ascending.
		this.cdcDates = IntStream.range(0, targetSize).parallel()
				.mapToObj(i -> cdcPas != StepEnum.Journalier 
						? cdcDateDebut.plusMinutes((long) i * cdcPas.getDurationInMinutes()) 
						: cdcDateDebut.plusDays(i).withHour(0).withMinute(0))
				.collect(Collectors.toCollection(() -> new ArrayList<>(targetSize)));
		cdcDateFin = cdcDates.get(cdcDates.size() - 1);
		if (curve != null) {
			curve.setEndDate(cdcDateFin);
		}
	}

	/**
	 * Counts grid points from debut to fin, both included.
	 */
	public int calculerNbPoints(StepEnum pas, ZonedDateTime debut, ZonedDateTime fin) {
		int h;
		int nbPts;
		float nbPointsFloat;
		long duration;
		double nbJoursTotal;
		int nbPtsTotal;
		ZonedDateTime current;
		
		if (pas == StepEnum.Journalier) {
			// Whole days between the bounds plus one; e.g. the 1st to the 3rd of a month gives 3.
			return Math.round(ChronoUnit.DAYS.between(debut, fin) + 1f);
		}
		// h is the number of points in a 24-hour day for the step.
		switch (pas) {
		case Horaire:
			h = 24;
			break;
		case SemiHoraire:
			h = 48;
			break;
		case DixMinutes:
			h = 144;
			break;
		case CinqMinutes:
			h = 288;
			break;
		case QuinzeMinutes:
			h = 96;
			break;
		default:
			h = 24;
			break;
		}
		
		try {
			// 1-regular case
			nbPointsFloat = (fin.toEpochSecond() - debut.toEpochSecond()) / 3600F;
			nbPts = Math.round(nbPointsFloat * h / 24F) + 1;
			return nbPts;
		} catch (Exception e) {
			
		    // 2-second calculation approach: DST (daylight saving time) dates
			// Calculate total number of hours between dates, taking daylight saving time into account
			duration = ChronoUnit.MILLIS.between(debut, fin);
			nbJoursTotal = duration / 86400000.0D;

			nbPtsTotal = (int) Math.round(nbJoursTotal * h) + 1;

			int dstAdjustment = 0;
			current = debut;

			// Walks hour by hour; every hour of a matching Sunday adjusts the count by one.
			while (current.isBefore(fin)) {
				// Check if this hour is in a DST transition
				if (isChgtHeureMars(current)) {			
					// Spring forward - lose one hour
					dstAdjustment--;
				} else if (isChgtHeureOctobre(current)) {
					// Fall back - gain one hour
					dstAdjustment++;
				}
				current = current.plusHours(1);
			}
			
			// Adjust total points based on DST transitions
			nbPtsTotal += dstAdjustment * (h / 24);
			return nbPtsTotal;
		}
	}

	/**
	 * return true if date is on time change in march
	 *
	 * @param d
	 * @return
	 */
	private boolean isChgtHeureMars(ZonedDateTime d) {
		// A Sunday in March after the 24th is the last Sunday of March; the time of day is not
		// checked.
		return d.getDayOfWeek().getValue() == 7 
				&& d.getMonth().getValue() == 3 
				&& d.getDayOfMonth() > 24;
	}

	/**
	 * return true if date is on time change in october
	 *
	 * @param d
	 * @return
	 */
	private boolean isChgtHeureOctobre(ZonedDateTime d) {
		// The last Sunday of October, by the same rule.
		return d.getDayOfWeek().getValue() == 7 
				&& d.getMonth().getValue() == 10 
				&& d.getDayOfMonth() > 24;
	}

	/**
	 * Encodes each double as 8 bytes, least significant first, writing missing values as the
	 * canonical NaN bits. Example: 1.0 has bits 0x3FF0000000000000, so its bytes are 00 00 00 00
	 * 00 00 F0 3F.
	 */
	public static byte[] convertDoublesToBytes(double[] doubles) {
		byte[] b;
		long bits;
		
		b = new byte[doubles.length * 8];
		for (int i = 0; i < doubles.length; i++) {
			bits = isMissing(doubles[i]) ? Double.doubleToLongBits(Double.NaN) : Double.doubleToLongBits(doubles[i]);
			for (int j = 0; j < 8; j++) {
				b[i * 8 + j] = (byte) ((bits >> (j * 8)) & 0xff);
			}
		}
		return b;
	}

	/**
	 * List form; null entries become NaN before encoding.
	 */
	public static byte[] convertDoublesToBytes(List<Double> doubles) {
		return convertDoublesToBytes(fromList(doubles));
	}

	/**
	 * Inverse of convertDoublesToBytes; trailing bytes beyond a multiple of 8 are ignored.
	 */
	public static double[] convertBytesToDoubles(byte[] bytes) {
		double[] doubles;
		long value;

		doubles = new double[bytes.length / 8];
		for (int i = 0; i < doubles.length; i++) {
			value = 0L;
			for (int j = 0; j < 8; j++) {
				value |= ((long) bytes[i * 8 + j] & 0xff) << (j * 8); // mask to drop sign extension
			}
			doubles[i] = Double.longBitsToDouble(value);
		}

		return doubles;
	}

	/**
	 * Subtracts the wall-clock times after placing both at the current system offset, so a clock
	 * change between the dates does not alter the gap. Only these five gaps are recognised; any
	 * other, five minutes included, throws.
	 */
	private StepEnum getStepEnum(ZonedDateTime date1, ZonedDateTime date2) {
		long timeDiff;
		
		timeDiff = date1.toLocalDateTime().toInstant(OffsetTime.now().getOffset()).toEpochMilli()
				- date2.toLocalDateTime().toInstant(OffsetTime.now().getOffset()).toEpochMilli();
		if (timeDiff == 60 * 60 * 1000) {
			return StepEnum.Horaire;
		} else if (timeDiff == 30 * 60 * 1000) {
			return StepEnum.SemiHoraire;
		} else if (timeDiff == 10 * 60 * 1000) {
			return StepEnum.DixMinutes;
		} else if (timeDiff == 15 * 60 * 1000) {
			return StepEnum.QuinzeMinutes;
		} else if (timeDiff == 24 * 60 * 60 * 1000) {
			return StepEnum.Journalier;
		} else {
			throw new BusinessException("Invalid step");
		}
	}

	/**
	 * Converts, in place, the series with the longer step to the shorter one; with equal durations
	 * cdc1 takes cdc2's step.
	 */
	public static void unifyStep(CdcOptimized cdc1, CdcOptimized cdc2) {
		if (cdc1.getCdcPas().getDurationInMinutes() < cdc2.getCdcPas().getDurationInMinutes()) {
			changerPas(cdc2, cdc1.getCdcPas());
		} else {
			changerPas(cdc1, cdc2.getCdcPas());
		}
	}

	/**
	 * Change the step of the cdc to the target step. If the source is not daily or
	 * the target is not daily, it updates the amount according the ratio between
	 * source step and target step. Otherwise, it generates daily values from source
	 * cdc.
	 *
	 * @param targetPas
	 */
	public static CdcOptimized changerPas(CdcOptimized cdc, StepEnum targetPas) {
		StepEnum old;
		int oldN;
		int newN;
		double[] nouvellesPuissances;
		int fact;
		int nbVal;
		double σ;
		int n;
		long diffHeures;	
		
		old = cdc.getCdcPas();
		// 15 and 10 minutes are not whole multiples of each other, so the series is first split to
		// 5 minutes, each value repeated three or two times, and converted from there.
		if (old == StepEnum.QuinzeMinutes && targetPas == StepEnum.DixMinutes 
				|| old == StepEnum.DixMinutes && targetPas == StepEnum.QuinzeMinutes) {
			// between 15 minutes and 10 minutes, go through a 5 minutes step first
			cdc = changerPas(cdc, StepEnum.CinqMinutes);
			old = StepEnum.CinqMinutes;
		}
		// Both steps are sub-daily; any conversion to or from daily goes to changerPasJournalier.
		if (old != StepEnum.Journalier && targetPas != StepEnum.Journalier) {
			oldN = calculerNbPtsParHeure(old);
			newN = calculerNbPtsParHeure(targetPas);
			if (cdc.getCurve() != null) {
				cdc.getCurve().setStep(targetPas);
			}
			cdc.setCdcPas(targetPas);
			var ancienne = cdc.puissances;

			// Get the expected size for the new step & date range
			diffHeures = ChronoUnit.MINUTES.between(cdc.getCdcDateDebut(), cdc.getCdcDateFin());
			int conv = targetPas.getDurationInMinutes();
			n = (int) (diffHeures / conv) + 1;

			// A coarser target averages groups of fact consecutive values, skipping NaN; an
			// all-missing group becomes NaN. Example: 15 minutes to hourly gives fact 4 / 1 = 4,
			// and [1, 2, NaN, 3] averages to 2.0. The last group may be shorter when the length is
			// not a multiple of fact.
			if (newN < oldN) {
				fact = oldN / newN;
				nbVal = (ancienne.length + fact - 1) / fact; // ceil division
				nouvellesPuissances = new double[nbVal];
				for (int i = 0; i < nouvellesPuissances.length; i++) {
					σ = 0;
					int count = 0;
					for (int j = 0; j < fact && (i * fact + j) < ancienne.length; j++) {
						double v = ancienne[i * fact + j];
						if (!isMissing(v)) {
							σ += v;
							count++;
						}
					}
					nouvellesPuissances[i] = (count == 0) ? Double.NaN : (σ / count);
				}
			} else if (newN > oldN) {
				// A finer target repeats each value fact times with no scaling: hourly [4] to 15
				// minutes gives [4, 4, 4, 4].
				fact = newN / oldN;
				nbVal = ancienne.length * fact;
				nouvellesPuissances = new double[nbVal];
				for (int i = 0; i < ancienne.length; i++) {
					for (int j = 0; j < fact; j++) {
						nouvellesPuissances[i * fact + j] = ancienne[i];
					}
				}
			} else {
				nouvellesPuissances = Arrays.copyOf(ancienne, ancienne.length);
			}

			// Adjust to expected size & fill missing values
			if (nouvellesPuissances.length > n) {
				nouvellesPuissances = Arrays.copyOf(nouvellesPuissances, n);
			} else if (nouvellesPuissances.length< n) {
				σ = nouvellesPuissances.length;
				nouvellesPuissances = Arrays.copyOf(nouvellesPuissances, n);
				Arrays.fill(nouvellesPuissances, (int)σ, n, (ancienne.length > 0) ? ancienne[ancienne.length - 1] : Double.NaN);
			}
			cdc.puissances = nouvellesPuissances;
			// Dates are rebuilt from the unchanged start, and cdcDateFin follows the new length.
			cdc.reconstruireDates(nouvellesPuissances.length);
			if (cdc.getCurve() != null && cdc.getCurve().getBinaryCurve() != null) {
				cdc.getCurve().getBinaryCurve().setData(convertDoublesToBytes(nouvellesPuissances));
				cdc.getCurve().setStartDate(cdc.getCdcDateDebut());
				cdc.getCurve().setEndDate(cdc.getCdcDateFin());
			}
			return cdc;
		} else {
			return changerPasJournalier(cdc, targetPas);
		}
	}

	/**
	 * Change the step to daily for the cdc. If the target cdc is not daily, it just
	 * generate daily values from source cdc.
	 * 
	 * @param targetPas
	 */
	private static CdcOptimized changerPasJournalier(CdcOptimized cdc, StepEnum targetPas) {
		StepEnum old;
		double[] ancienne;
		double[] nouvellesPuissances;
		
		old = cdc.getCdcPas();
		ancienne = cdc.puissances;

		if (cdc.getCurve() != null) {
			cdc.getCurve().setStep(targetPas);
		}
		cdc.setCdcPas(targetPas);

		// Daily to daily only copies the values.
		if (targetPas == StepEnum.Journalier && old == StepEnum.Journalier) {
			nouvellesPuissances = Arrays.copyOf(ancienne, ancienne.length);
		} else if (targetPas == StepEnum.Journalier) {
			List<Double> temp = new ArrayList<>();
			int i = 0;

			while (i < ancienne.length) {
				ZonedDateTime dateDebutJour = cdc.getCdcDates().get(i);
				ZonedDateTime dateFinJour = dateDebutJour.withHour(23).withMinute(59);
				double σ = 0;
				int count = 0;

				while (i < ancienne.length 
						&& (cdc.getCdcDates().get(i).isBefore(dateFinJour) 
								|| cdc.getCdcDates().get(i).isEqual(dateFinJour))) {
					if (!isMissing(ancienne[i])) {
						σ += ancienne[i];
						count++;
					}
					i++;
				}

				temp.add(count == 0 ? null : Double.valueOf(σ / count));
			}
			nouvellesPuissances = fromList(temp);
		} else {
			List<Double> temp = new ArrayList<>();
			for (int i = 0; i < ancienne.length; i++) {
				ZonedDateTime dateDebutJour = cdc.getCdcDates().get(i);
				ZonedDateTime dateFinJour = dateDebutJour.plusDays(1);
				for (ZonedDateTime current = dateDebutJour; current.isBefore(dateFinJour); current = current.plusMinutes(targetPas.getDurationInMinutes())) {
					temp.add(isMissing(ancienne[i]) ? null : Double.valueOf(ancienne[i]));
				}
			}
			// Moves the end to the last sub-daily slot of the final day, e.g. a daily end at 00:00
			// becomes 23:00 of that day for an hourly target.
			cdc.setCdcDateFin(cdc.getCdcDateFin().plusDays(1).minusMinutes(targetPas.getDurationInMinutes()));
			nouvellesPuissances = fromList(temp);
		}

		cdc.puissances = nouvellesPuissances;
		// Dates are regenerated from the bounds, which must now bracket the new values.
		cdc.reconstruireDates();
		
		return cdc;
	}

	/**
	 * True when the two series overlap or one starts no later than one step, the smaller of the
	 * two steps, after the other ends. Example: hourly series ending 10:00 and one starting 11:00
	 * give a one-hour gap, so true; starting 12:00 gives false. An empty side gives true.
	 */
	public boolean datesAreContinuous(CdcOptimized cdcToMerge) {
		if (cdcDates.isEmpty() || cdcToMerge.getCdcDates().isEmpty()) {
			return true; // If one of them is empty, merging will just be a copy of the other.
		}

		ZonedDateTime thisStartDate = cdcDates.get(0);
		ZonedDateTime thisEndDate = cdcDates.get(cdcDates.size() - 1);
		ZonedDateTime toMergeStartDate = cdcToMerge.getCdcDates().get(0);
		ZonedDateTime toMergeEndDate = cdcToMerge.getCdcDates().get(cdcToMerge.getCdcDates().size() - 1);

		Duration stepDuration = Duration.ofMinutes(Math.min(this.cdcPas.getDurationInMinutes(), cdcToMerge.getCdcPas().getDurationInMinutes()));

		// Strict comparisons, so series that only touch at an endpoint are handled by the zero
		// gaps below.
		boolean overlap = thisEndDate.isAfter(toMergeStartDate) && thisStartDate.isBefore(toMergeEndDate);
		Duration gapToEnd = Duration.between(thisEndDate, toMergeStartDate);
		Duration gapToStart = Duration.between(toMergeEndDate, thisStartDate);

		return overlap || (!gapToEnd.isNegative() && gapToEnd.compareTo(stepDuration) <= 0) || (!gapToStart.isNegative() && gapToStart.compareTo(stepDuration) <= 0);
	}

	/**
	 * Widens this series to cover cdcToMerge, filling with defaultVal, then copies each valued
	 * point of cdcToMerge over this one, so gaps between the two are tolerated. Both must share
	 * the step, cdcToMerge's first date must lie on this grid, and this series needs a Curve.
	 */
	public void mergeCdcAndIgnoreDiscontinuity(CdcOptimized cdcToMerge, Double defaultVal) {
		int startIdx;
		int endIdx;
		
		extendCdc(cdcToMerge.getCdcDateDebut(), cdcToMerge.getCdcDateFin(), defaultVal);
	    startIdx = getReducedStartDateIndex(cdcToMerge.getCdcDateDebut());
	    endIdx = getReducedEndDateIndex(cdcToMerge.getCdcDateFin());
	    double[] src = cdcToMerge.puissances;
		// Each index is written by one task only, so the parallel loop needs no locking.
		IntStream.range(startIdx, endIdx + 1)
		.parallel()
		.forEach(i -> {
			// Source position is offset by startIdx, so src must hold at least endIdx - startIdx +
			// 1 values.
			double v = src[i - startIdx];
			if (!isMissing(v))
				puissances[i] = v;
		});
		// Bounds were already updated by extendCdc; this refreshes only the stored bytes.
		curve.getBinaryCurve().setData(convertDoublesToBytes(puissances));
	}
	
	public void mergeCdcAndIgnoreDiscontinuity(CdcOptimized cdcToMerge) {
		mergeCdcAndIgnoreDiscontinuity(cdcToMerge, null); 
	}
	
	/**
	 * New values win by default.
	 */
	public void mergeCdc(CdcOptimized cdcToMerge) {
		mergeCdc(cdcToMerge, true);
	}

	/**
	 * Merge the current CdcOptimized with the provided one.
	 * 
	 * @param cdcToMerge    The CdcOptimized to be merged with the current one.
	 * 
	 * @param overwriteNull if <true> values from the cdcToMerge will overwrite
	 *                      values from the original cdc. If false, then values from
	 *                      the original cdc will overwrite values from cdcToMerge.
	 */
	public void mergeCdc(CdcOptimized cdcToMerge, boolean overwriteNull) {
		// Different steps are converted to the finer of the two in place, which may change either
		// series, cdcToMerge included.
		if (!Objects.equals(cdcPas.getId(), cdcToMerge.getCdcPas().getId())) {
			unifyStep(this, cdcToMerge);
		}
		// A gap longer than one step throws before anything is changed.
		if (!datesAreContinuous(cdcToMerge)) {
			throw new BusinessException("Discontinuous dates detected.");
		}
		List<ZonedDateTime> newDates = cdcToMerge.getCdcDates();
		List<ZonedDateTime> existingDates = cdcDates;
		double[] newVals = cdcToMerge.puissances;
		double[] existingVals = this.puissances;
		List<ZonedDateTime> mergedDates = new ArrayList<>();
		List<Double> mergedVals = new ArrayList<>();
		int i = 0;
		int j = 0;
		// Merge operation
		while (i < newDates.size() && j < existingDates.size()) {
			ZonedDateTime newDate = newDates.get(i);
			ZonedDateTime existingDate = existingDates.get(j);
			if (newDate.isBefore(existingDate)) {
				mergedDates.add(newDate);
				mergedVals.add(isMissing(newVals[i]) ? null : Double.valueOf(newVals[i]));
				i++;
			} else if (newDate.isAfter(existingDate)) {
				mergedDates.add(existingDate);
				mergedVals.add(isMissing(existingVals[j]) ? null : Double.valueOf(existingVals[j]));
				j++;
			} else {
				mergedDates.add(newDate);
				// && binds before ||, so the new value wins when overwriteNull is set and it is
				// present, or whenever the existing value is missing. Example: overwriteNull
				// false, existing 5 and new 7 keeps 5; existing NaN and new 7 takes 7.
				if (overwriteNull && !isMissing(newVals[i]) || isMissing(existingVals[j])) {
					mergedVals.add(isMissing(newVals[i]) ? null : Double.valueOf(newVals[i]));
				} else {
					mergedVals.add(isMissing(existingVals[j]) ? null : Double.valueOf(existingVals[j]));
				}
				i++;
				j++;
			}
		}
		// Appends whichever list still has dates.
		while (i < newDates.size()) {
			mergedDates.add(newDates.get(i));
			mergedVals.add(isMissing(newVals[i]) ? null : Double.valueOf(newVals[i]));
			i++;
		}
		while (j < existingDates.size()) {
			mergedDates.add(existingDates.get(j));
			mergedVals.add(isMissing(existingVals[j]) ? null : Double.valueOf(existingVals[j]));
			j++;
		}
		// Update CdcOptimized
		cdcDates = mergedDates;
		puissances = fromList(mergedVals);
		// Requires a Curve with a BinaryCurve.
		curve.getBinaryCurve().setData(convertDoublesToBytes(puissances));
		// The bounds are widened to the merged dates, then reconstruireDates replaces the merged
		// list with a regular grid between them, which matches the values only when the merged
		// dates have no gap.
		setStartEndDates();
		reconstruireDates();
		// Totals are recomputed only for CDC curves.
		calculateCurveTotals();
	}

	public void setStartEndDates() {
		setStartEndDates(cdcDates);
	}

	/**
	 * Widens the curve's start and end to include the first and last of dates, never narrowing,
	 * then copies them into the bounds in Paris time. dates must be non-empty and curve non-null.
	 */
	public void setStartEndDates(List<ZonedDateTime> dates) {
		if (curve.getStartDate() != null) {
			curve.setStartDate((dates .get(0).isBefore(curve.getStartDate())) ? dates.get(0) : curve.getStartDate());
		} else {
			curve.setStartDate(dates.get(0));
		}
		if (curve.getEndDate() != null) {
			curve.setEndDate((dates .get(dates.size() - 1).isAfter(curve.getEndDate())) 
					? dates.get(dates.size() - 1) : curve.getEndDate());
		} else {
			curve.setEndDate(dates.get(dates.size() - 1));
		}
		this.cdcDateDebut = curve.getStartDate().withZoneSameInstant(currentZoneId);
		this.cdcDateFin = curve.getEndDate().withZoneSameInstant(currentZoneId);
	}

	/**
	 * Decodes the curve into a fresh series and stores its total and last-year sums divided by
	 * points per hour. Example: 48 half-hourly values of 10 sum to 480, and 480 / 2 = 240.
	 */
	public static void calculateCurveTotals(Curve curve) {
		if (curve != null && curve.getCurveType() == CurveTypeEnum.CDC) {
			CdcOptimized cdc = new CdcOptimized(curve);
			curve.setTotalVolume(cdc.getSum() / calculerNbPtsParHeure(cdc.getCdcPas()));
			curve.setAnnualVolume(cdc.getSumLastYear() / calculerNbPtsParHeure(cdc.getCdcPas()));
		}
	}

	/**
	 * Same computation on this instance's current values, without decoding the bytes.
	 */
	public void calculateCurveTotals() {
		if (curve != null && curve.getCurveType() == CurveTypeEnum.CDC) {
			curve.setTotalVolume(getSum() / calculerNbPtsParHeure(cdcPas));
			curve.setAnnualVolume(getSumLastYear() / calculerNbPtsParHeure(cdcPas));
		}
	}

	/**
	 * With more than 395 days of history, sums the window from midnight 395 days before the end to
	 * 30 days before it, then divides by points per hour; otherwise scales the whole-series total
	 * to 365 days. Example: a series whose bounds are 99 days apart gives 365 / 100 = 3.65.
	 */
	public Double calculateHistoricalAnnualEnergyVolume() {
		Double annualVolumeMes;
		double factAjustement;
		boolean historiqueConforme;
		historiqueConforme = this.cdcDateFin
				.isAfter(this.cdcDateDebut.plusDays(395));
		if (historiqueConforme) {
			annualVolumeMes = getSum(this.cdcDateFin.minusDays(395).withHour(0).withMinute(0), this.cdcDateFin.minusDays(30))
					/ calculerNbPtsParHeure(this.cdcPas);
		} else {
			factAjustement = 365 / (double) (ChronoUnit.DAYS.between(this.cdcDateDebut, this.cdcDateFin) + 1);
			annualVolumeMes = (getSum() / calculerNbPtsParHeure(this.cdcPas)) * factAjustement;
		}
		return annualVolumeMes;
	}

	/**
	 * Copy with its own value array, date list and Curve; the copy's binaryCurve field is set to
	 * the new Curve's BinaryCurve. This series must have a Curve.
	 */
	public CdcOptimized recopier() {
		CdcOptimized cdc;
		Curve cu;
		
		cdc = new CdcOptimized();
		cdc.setCdcPas(cdcPas);
		cdc.puissances = Arrays.copyOf(this.puissances, this.puissances.length);
		cdc.setCdcDateDebut(this.cdcDateDebut);
		cdc.setCdcDateFin(this.cdcDateFin);
		cdc.setCdcDates(new ArrayList<>(this.cdcDates));
		cu = duplicateCurve(curve);
		cdc.setCurve(cu);
		cdc.setBinaryCurve(cu.getBinaryCurve());
		
		return cdc;
	}

	/**
	 * New Curve and BinaryCurve linked to each other, with the source's dates, step and data; the
	 * curve type is not set on the copy.
	 */
	private Curve duplicateCurve(Curve curveCdc) {
		Curve copieCurve = new Curve();
		copieCurve.setStartDate(curveCdc.getStartDate());
		copieCurve.setEndDate(curveCdc.getEndDate());
		copieCurve.setBinaryCurve(new BinaryCurve());
		copieCurve.getBinaryCurve().setData(curveCdc.getBinaryCurve().getData());
		copieCurve.getBinaryCurve().setCurve(copieCurve);
		copieCurve.setStep(curveCdc.getStep());
		return copieCurve;
	}

	/**
	 * Computes the Gregorian Easter Sunday from the year with integer arithmetic only. The month
	 * is (h + L - 7m + 114) / 31, which gives 3 for sums 93 to 123 and 4 for 124 to 154, and the
	 * day is the remainder plus one.
	 */
	public LocalDate paques(int annee) {
		int a = annee % 19;
		int b = annee / 100;
		int c = annee % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int L = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * L) / 451;
		int mois = (h + L - 7 * m + 114) / 31;
		int jour = ((h + L - 7 * m + 114) % 31) + 1;
		return LocalDate.of(annee, mois, jour);
	}

	/**
	 * Fixed order matters: isPaques, isAscension and isPentecote read positions 8, 9 and 10.
	 * Position 8 is Easter Monday, 9 is 38 days after it (a Thursday), 10 is 49 days after it (a
	 * Monday).
	 */
	public LocalDate[] joursFeries(int annee) {
		LocalDate[] feries = new LocalDate[11];
		feries[0] = LocalDate.of(annee, 1, 1); // 1er Janvier
		feries[1] = LocalDate.of(annee, 5, 1); // 1er Mai
		feries[2] = LocalDate.of(annee, 5, 8); // 8 Mai
		feries[3] = LocalDate.of(annee, 7, 14); // 14 Juillet
		feries[4] = LocalDate.of(annee, 8, 15); // 15 Aout
		feries[5] = LocalDate.of(annee, 11, 1); // 1er Novembre
		feries[6] = LocalDate.of(annee, 11, 11); // 11 Novembre
		feries[7] = LocalDate.of(annee, 12, 25); // 25 Decembre
		feries[8] = paques(annee).plusDays(1); // Lundi de Paques
		feries[9] = feries[8].plusDays(38); // Jeudi de l'Ascension 
		feries[10] = feries[8].plusDays(49); // Lundi de Pentecote 
		return feries;
	}

	/**
	 * Time of day is ignored, and holidays are taken from the date's own year.
	 */
	public boolean isFerie(LocalDateTime date) {
		LocalDate d = date.toLocalDate();
		for (LocalDate f : joursFeries(d.getYear())) {
			if (d.equals(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leap-year check delegated to LocalDate.
	 */
	public boolean isBissextile(int annee) {
		return LocalDate.of(annee, 1, 1).isLeapYear();
	}
	
	/**
	 * Matches Easter Monday, position 8, not Easter Sunday.
	 */
	public boolean isPaques(LocalDateTime date) {
		return date.toLocalDate().equals(joursFeries(date.getYear())[8]);
	}
	public boolean isAscension(LocalDateTime date) {
		return date.toLocalDate().equals(joursFeries(date.getYear())[9]);
	}
	public boolean isPentecote(LocalDateTime date) {
		return date.toLocalDate().equals(joursFeries(date.getYear())[10]);
	}

	/**
	 * Binary search over the ascending dates; -1 when empty or outside [cdcDateDebut, cdcDateFin].
	 * An off-grid date returns i2, the next later grid index. Example: hourly 00:00 to 23:00
	 * searched for 10:30 ends with i1 10, i2 11, and dates[10] is not equal, so 11.
	 */
	public int testIndex(ZonedDateTime date) {
		List<ZonedDateTime> dates;
		int i1;
		int i2;
		int i = 0;
		
		dates = this.getCdcDates();
		if (dates == null || dates.isEmpty()) {
			return -1;
		} else if (date.isBefore(cdcDateDebut) || date.isAfter(cdcDateFin)) {
			return -1;
		}
		i1 = 0;
		i2 = dates.size() - 1;
		while (i1 + 1 < i2) {
			i = (i1 + i2) / 2;
			if (dates.get(i).isAfter(date)) {
				i2 = i;
			} else {
				i1 = i;
			}
		}
		return dates.get(i1).isEqual(date) ? i1 : i2;
	}

	/**
	 * Same search on local wall-clock times, ignoring offsets; during the repeated autumn hour two
	 * grid points share a local time.
	 */
	public int testIndexNew(LocalDateTime date) {
		List<ZonedDateTime> dates;
		int i1;
		int i2;
		int i = 0;

		dates = this.getCdcDates();
		if (dates == null || dates.isEmpty()) {
			return -1;
		} else if (date.isBefore(cdcDateDebut.toLocalDateTime()) || date.isAfter(cdcDateFin.toLocalDateTime())) {
			return -1;
		}
		i1 = 0;
		i2 = dates.size() - 1;
		while (i1 + 1 < i2) {
			i = (i1 + i2) / 2;
			if (dates.get(i).toLocalDateTime().isAfter(date)) {
				i2 = i;
			} else {
				i1 = i;
			}
		}
		return dates.get(i1).toLocalDateTime().equals(date) ? i1 : i2;
	}
	
	/**
	 * Uses the year and zone of the series start; any exception gives false.
	 */
	public static boolean isPicNoel(CdcOptimized cdcOptimized) {
		try {
			int annee = cdcOptimized.getCdcDateDebut().getYear();
			ZoneId zone = cdcOptimized.getCdcDateDebut().getZone();
			// On récupère les 24, 26 et 18 décembre
			ZonedDateTime jourJ0 = ZonedDateTime.of(LocalDate.of(annee, 12, 24).atStartOfDay(), zone);
			ZonedDateTime jourJ1 = ZonedDateTime.of(LocalDate.of(annee, 12, 26).atStartOfDay(), zone);
			ZonedDateTime jourJm7 = ZonedDateTime.of(LocalDate.of(annee, 12, 18).atStartOfDay(), zone);
			return isPic(cdcOptimized, jourJ0, jourJ1, jourJm7);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the peak of the 18th exceeds 1.5 times the mean of the peaks of the 24th and 26th.
	 * Example: maxima 100 and 80 with 140 on the 18th gives 140 > 1.5 × 90 = 135, so true. maxJour
	 * gives negative infinity for a day with no values.
	 */
	private static boolean isPic(CdcOptimized cdcOptimized, ZonedDateTime jourJ0, ZonedDateTime jourJ1, ZonedDateTime jourJm7) {
		double puissanceJ0;
		double puissanceJ1;
		double puissanceJm7;
		
		try {
			puissanceJ0 = maxJour(cdcOptimized, jourJ0);
			puissanceJ1 = maxJour(cdcOptimized, jourJ1);
			puissanceJm7 = maxJour(cdcOptimized, jourJm7);
			// Si un des deux jours n'existe pas, on le remplace par l'autre
			if (cdcOptimized.testIndex(jourJ0) < 0) {
				puissanceJ0 = puissanceJ1;
			} else if (cdcOptimized.testIndex(jourJ1) < 0) {
				puissanceJ1 = puissanceJ0;
			}
		} catch (Exception e) {
			return false;
		} 
		// Pic si puissance J-7 > 150% de la moyenne des puissances J0 et J+1
		return (puissanceJm7 > 1.5 * ((puissanceJ0 + puissanceJ1) / 2.0));
	}
	
	/**
	 * Maps premierJourDenergie through cdcCorrMasquees to the day to test, takes the day before
	 * and after as the two comparison days and a weekly replacement day as the reference; a
	 * missing map entry throws and yields false.
	 */
	public static boolean isPic(CdcOptimized cdc, CdcOptimized cdcOptimised, LocalDate premierJourDenergie, Map<LocalDate, LocalDate> cdcCorrMasquees, boolean isIndisponibilite) {
		ZonedDateTime jourJ0;
		ZonedDateTime jourJ1;
		ZonedDateTime jourJ7;

		try {
			LocalDate jour1aCalculer = cdcCorrMasquees.get(premierJourDenergie);
			jourJ0 = ZonedDateTime.of(jour1aCalculer.minusDays(1).atStartOfDay(), currentZoneId);
			jourJ1 = ZonedDateTime.of(jour1aCalculer.plusDays(1).atStartOfDay(), currentZoneId);
			jourJ7 = cdcOptimised.trouverJourDeRemplacement(ZonedDateTime.of(jour1aCalculer.atStartOfDay(), currentZoneId), isIndisponibilite);
			// Re-zones the replacement date's wall-clock time into Paris time before the
			// comparison.
			return isPic(cdcOptimised, jourJ0, jourJ1, ZonedDateTime.of(jourJ7.toLocalDateTime(), currentZoneId));
		} catch (Exception e) {
			return false;
		}
	}
	
	// Récupère le jour de remplacement de manière n-7 ou n+7
	public ZonedDateTime trouverJourDeRemplacement(ZonedDateTime jourAremplacer, boolean isIndisponibilite) {
		ZonedDateTime jourDeRemplacement = jourAremplacer;
		ZonedDateTime jourDeRemplacementMoins7 = jourAremplacer;
		ZonedDateTime jourDeRemplacementPlus7 = jourAremplacer;
		int indexMoins7 = 0;
		int indexPlus7 = 0;
		boolean remplacementTrouve = false;

		boolean test = true;
		while (!remplacementTrouve && test) {
			jourDeRemplacementMoins7 = jourDeRemplacementMoins7.minusDays(7);
			jourDeRemplacementPlus7 = jourDeRemplacementPlus7.plusDays(7);
			indexMoins7 = this.testIndex(jourDeRemplacementMoins7);
			indexPlus7 = this.testIndex(jourDeRemplacementPlus7);

			Duration intervalleCourbe = this.calculerIntervalle(this.cdcPas);
			// Si indisponibilité, on commence par rechercher dans le futur
			if (isIndisponibilite) {
				// Si valide appartient à la courbe;
				if (isValide(indexPlus7) && !isMqt(indexPlus7, false)
						&& !isFerie(jourDeRemplacementPlus7.toLocalDateTime().minus(intervalleCourbe))) {
					jourDeRemplacement = this.cdcDates.get(indexPlus7);
					remplacementTrouve = true;
				} else if (isValide(indexMoins7) && !isMqt(indexMoins7, false)
						&& !isFerie(jourDeRemplacementMoins7.toLocalDateTime().minus(intervalleCourbe))) {
					jourDeRemplacement = this.cdcDates.get(indexMoins7);
					remplacementTrouve = true;
				}
			// Sinon, on commence par rechercher dans le passé
			} else {
				if (isValide(indexMoins7) && !isMqt(indexMoins7, false)
						&& !isFerie(jourDeRemplacementMoins7.toLocalDateTime().minus(intervalleCourbe))) {
					jourDeRemplacement = this.cdcDates.get(indexMoins7);
					remplacementTrouve = true;
				// on peut aller dans le futur
				} else if (isValide(indexPlus7) && !isMqt(indexPlus7, false) && !isFerie(jourDeRemplacementPlus7.toLocalDateTime().minus(intervalleCourbe))) {
					jourDeRemplacement = this.cdcDates.get(indexPlus7);
					remplacementTrouve = true;
				}
			}
			// Si Index Moins 7 et Index Plus 7 ne sont plus valides (null/vide), on arrête la recherche
			test = (isValide(indexMoins7) ? true : false) || (isValide(indexPlus7) ? true : false);
		}
		return jourDeRemplacement;
	}

	/**
	 * Range check against the value array; testIndex's -1 fails it.
	 */
	public boolean isValide(int index) {
		return (index >= 0 && index < puissances.length);
	}

	// Indique si la valeur est manquante
	public boolean isMqt(int index, boolean noTZeroMqtTZero) {
		if (!isValide(index)) {
			return true;
		}
		if (noTZeroMqtTZero) {
			// Zéro compte comme manquant
			return (isMissing(puissances[index]) || puissances[index] == 0);
		} else {
			// Seule l'absence de valeur compte comme manquant
			return (isMissing(puissances[index]));
		}
	}

	/**
	 * Maximum valued point over the day, found by projecting a copy onto (date + one step, date +
	 * one day]. Example: hourly, date at 00:00 covers 01:00 to the next 00:00, 24 points. Gives
	 * negative infinity when the projection is null or all missing.
	 */
	private static double maxJour(CdcOptimized cdcOptimized, ZonedDateTime date) {
		Duration intervalle;
		CdcOptimized jour;
		double maxValue;
		
		intervalle = cdcOptimized.calculerIntervalle(cdcOptimized.getCdcPas());
		// Working on a copy means projectCdc never returns this series itself; the copy needs a
		// Curve.
		jour = cdcOptimized.recopier();
		jour = jour.projectCdc(date.plus(intervalle), date.plusDays(1), cdcOptimized.getCdcPas());
		if (jour == null) {
			return Double.NEGATIVE_INFINITY;
		}
		
		maxValue = Double.NEGATIVE_INFINITY;
		for (double v : jour.puissances) {
			if (!isMissing(v)) {
				maxValue = Math.max(maxValue, v);
			}
		}
		return maxValue;
	}

	/**
	 * A March Sunday whose next week falls in April is the last Sunday of March; time of day is
	 * not checked.
	 */
	public static boolean isMarsDebutEte(ZonedDateTime date) {
		return date.getMonthValue() == 3 				// Mars
				&& date.getDayOfWeek() == DayOfWeek.SUNDAY
				&& date.plusDays(7).getMonthValue() == 4; // April
	}

	/**
	 * Last Sunday of October, by the same rule.
	 */
	public static boolean isOctobreFinEte(ZonedDateTime date) {
		return date.getMonthValue() == 10 			// Octobre
				&& date.getDayOfWeek() == DayOfWeek.SUNDAY
				&& date.plusDays(7).getMonthValue() == 11; // November
	}

	/**
	 * Counts consecutive points from startIndex whose day, taken as date minus one step, equals
	 * that of startIndex; 0 past the end. Example: hourly from 01:00 counts 01:00 through the next
	 * 00:00, 24 points.
	 */
	public static int countPointsInDay(CdcOptimized cdc, int startIndex) {
		int c;
		LocalDate jour;
		int i;
		
		if (startIndex >= cdc.cdcDates.size())
			return 0;
		jour = cdc.cdcDates.get(startIndex).minus(cdc.calculerIntervalle(cdc.cdcPas)).toLocalDate();
		c = 0;
		i = startIndex;
		while (i < cdc.cdcDates.size() 
				&& cdc.cdcDates.get(i).minus(cdc.calculerIntervalle(cdc.cdcPas)).toLocalDate().equals(jour)) {
			c++;
			i++;
		}
		return c;
	}

	/**
	 * In place: each missing point, and also each zero when noTZeroMqtTZero is set, takes the
	 * nearest valued holiday's value when its day is a holiday, otherwise a value from seven days
	 * before or after. Repaired values are already in the array when later points are examined.
	 */
	public void corrigerValeursNulles(boolean noTZeroMqtTZero) {
		Duration intervalle;
		
		intervalle = calculerIntervalle(cdcPas);
		for (int i = 0; i < cdcDates.size(); i++) {
			if (isMqt(i, noTZeroMqtTZero)) {
				// Jour férié : valeur du jour férié le plus proche, sinon valeur à n-7 ou n+7
				puissances[i] = isFerie(cdcDates.get(i).toLocalDateTime().minus(intervalle)) 
						? corrigerValeurManquanteFerie(i, noTZeroMqtTZero) 
								: corrigerValeurManquante(i, noTZeroMqtTZero);
			}
		}
	}

	/**
	 * Repairs only the missing points that fall on holidays, with the same rule as
	 * corrigerValeursNulles.
	 */
	public void corrigerJourFerieValeursNulles(boolean noTZeroMqtTZero) {
		Duration intervalle;
		
		intervalle = calculerIntervalle(cdcPas);
		// Remplacer les valeurs manquantes des jours fériés
		for (int i = 0; i < cdcDates.size(); i++) {
			if (isMqt(i, noTZeroMqtTZero) 
					&& isFerie(cdcDates.get(i).toLocalDateTime().minus(intervalle))) {
				puissances[i] = corrigerValeurManquanteFerie(i, noTZeroMqtTZero);
			}
		}
	}

	/**
	 * Checks the point seven days earlier, then seven days later, widening by a week each round
	 * and skipping missing and holiday candidates; returns 0 once both sides leave the series with
	 * no match. Candidates keep the wall-clock time, rebuilt in Paris time.
	 */
	private double corrigerValeurManquante(int index, boolean noTZeroMqtTZero) {
		int i1;
		int i2;
		Duration intervalle;
		LocalDateTime jourDeRemplacementMoins7 = cdcDates.get(index).toLocalDateTime();
		LocalDateTime jourDeRemplacementPlus7 = cdcDates.get(index).toLocalDateTime();
		boolean remplacementTrouve = false;

		boolean test = true;
		while (!remplacementTrouve && test) {
			jourDeRemplacementMoins7 = jourDeRemplacementMoins7.minusDays(7);
			jourDeRemplacementPlus7 = jourDeRemplacementPlus7.plusDays(7);
			i1 = testIndex(ZonedDateTime.of(jourDeRemplacementMoins7, currentZoneId));
			i2 = testIndex(ZonedDateTime.of(jourDeRemplacementPlus7, currentZoneId));

			intervalle = calculerIntervalle(cdcPas);
			if ((isValide(i1) && !isMqt(i1, noTZeroMqtTZero)
					&& !isFerie(jourDeRemplacementMoins7.minus(intervalle)))) {
				return puissances[i1];
			} else if (isValide(i2) && !isMqt(i2, noTZeroMqtTZero)
					&& !isFerie(jourDeRemplacementPlus7.minus(intervalle))) {
				return puissances[i2];
			}
			// Si Index Moins 7 et Index Plus 7 ne sont plus valides (null/vide), on arrête la recherche
			test = (isValide(i1) ? true : false) || (isValide(i2) ? true : false);
		}
		return 0;
	}

	/**
	 * Cette méthode permet de remplacer la valeur manqnate d'un jour ferier par
	 * celle du jour ferier le plus proche. La méthode extrait tous les jour ferier
	 * qui ne sont pas manquants et qui sont dans la même année et qui ne sont pas
	 * le jour ferier manquant et calcul la date la plus proche pour définir la
	 * valeur associée à celle du jour ferier manquant
	 * 
	 * @return
	 */
	private double corrigerValeurManquanteFerie(int index, boolean ne0mqt0) {
		LocalDate[] jours;
		long n;
		double[] valeursFeries;
		LocalDate[] datesFeries;
		int j;
		LocalDate feriePlusProche;
		int count;

		LocalDate date = this.cdcDates.get(index).toLocalDate();
		jours = joursFeries(date.getYear());
		// On récupère toutes les valeurs non manqaunte d'un jour férié dans l'année en
		// cours et on les stock dans leur tableau associé
		n = this.cdcDates.get(index).minus(calculerIntervalle(cdcPas)).toLocalDate().toEpochDay();
		count = 0;
		for (LocalDate jour : jours) {
			ZonedDateTime dateCourant = this.cdcDates.get(index).plusDays(jour.toEpochDay() - n);
			// Candidates outside the series get -1 from testIndex and count as missing; the point
			// being repaired is missing too, so it never supplies its own value.
			if (!isMqt(this.testIndex(dateCourant), ne0mqt0)) {
				count++;
			}
		}
		// No valued holiday in the year gives 0.
		if (count == 0) {
			return 0;
		}

		valeursFeries = new double[count];
		datesFeries = new LocalDate[count];
		count = 0;
		for (LocalDate jour : jours) {
			ZonedDateTime dateCourant = this.cdcDates.get(index).plusDays(jour.toEpochDay() - n);
			int maValeur = this.testIndex(dateCourant);
			if (!isMqt(maValeur, ne0mqt0)) {
				valeursFeries[count] = this.puissances[maValeur];
				datesFeries[count] = jour;
				count++;
			}
		}
		// On recherche la date la plus proche par rapport à la date manquante
		feriePlusProche = datesFeries[datesFeries.length - 1];
		j = datesFeries.length - 1;
		for (int i = j; i >= 0; --i) {
			if (Math.abs(this.cdcDates.get(index).toLocalDate().toEpochDay() - datesFeries[i].toEpochDay()) < Math.abs(this.cdcDates.get(index).toLocalDate().toEpochDay() - feriePlusProche.toEpochDay())) {
				feriePlusProche = datesFeries[i];
				j = i;
			}
		}
		return valeursFeries[j];
	}

	public ZonedDateTime getCdcDateDebut() {
		return cdcDateDebut;
	}

	public void setCdcDateDebut(ZonedDateTime cdcDateDebut) {
		this.cdcDateDebut = cdcDateDebut;
	}

	public ZonedDateTime getCdcDateFin() {
		return cdcDateFin;
	}

	public void setCdcDateFin(ZonedDateTime cdcDateFin) {
		this.cdcDateFin = cdcDateFin;
	}

	public StepEnum getCdcPas() {
		return cdcPas;
	}

	public void setCdcPas(StepEnum cdcPas) {
		this.cdcPas = cdcPas;
	}

	/**
	 * Returns the live list; changes through it affect this series.
	 */
	public List<ZonedDateTime> getCdcDates() {
		return cdcDates;
	}

	public void setCdcDates(List<ZonedDateTime> cdcDates) {
		this.cdcDates = cdcDates;
	}

	/**
	 * A new list with null in place of NaN.
	 */
	public List<Double> getCdcPuissances() {
		return toList(puissances);
	}

	/**
	 * Stored by reference, as in setRawPuissances.
	 */
	public void setCdcPuissances(double[] cdcPuissances) {
		this.puissances = cdcPuissances;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public Boolean getErreurBin() {
		return erreurBin;
	}

	public void setErreurBin(Boolean erreurBin) {
		this.erreurBin = erreurBin;
	}

	public Long getCrbId() {
		return crbId;
	}

	public void setCrbId(Long crbId) {
		this.crbId = crbId;
	}

	/**
	 * Creates a Curve only when none is attached; its bytes snapshot the values at this moment.
	 */
	public void initCurve() {
		if (curve == null) {
			curve = new Curve();
			curve.setBinaryCurve(new BinaryCurve());
			curve.getBinaryCurve().setCurve(curve);
			curve.getBinaryCurve().setData(convertDoublesToBytes(puissances));
			curve.setStep(cdcPas);
			curve.setStartDate(cdcDateDebut);
			curve.setEndDate(cdcDateFin);
		}
	}

	public Curve getCurve() {
		return curve;
	}

	public void setCurve(Curve curve) {
		this.curve = curve;
	}

	/**
	 * Separate from curve.getBinaryCurve(); only recopier and the setter assign it.
	 */
	public BinaryCurve getBinaryCurve() {
		return binaryCurve;
	}

	public void setBinaryCurve(BinaryCurve binaryCurve) {
		this.binaryCurve = binaryCurve;
	}

	// Custom methods for missing values handling
	public static boolean isMissing(double v) {
		return Double.isNaN(v);  // Test for NaN, can't use value comparison
	}

	/**
	 * A Double argument resolves to this overload rather than unboxing to the primitive one; null
	 * also counts as missing.
	 */
	@Deprecated 
	public static boolean isMissing(Double v) {
		return v == null || Double.isNaN(v);
	}

	// Create a double array filled with the specified value, using NaN for missing values
	private static double[] allocate(int size, double initial) {
		double[] arr = new double[size];
		java.util.Arrays.fill(arr, isMissing(initial) ? Double.NaN : initial);
		return arr;
	}
	
	// Convert a List<Double> to a double[] array, using NaN for missing values
	static double[] fromListToArray(List<Double> list) {
		double[] arr = new double[list.size()];
		for (int i = 0; i < list.size(); i++) {
			Double v = list.get(i);
			arr[i] = v == null ? Double.NaN : v.doubleValue();
		}
		return arr;
	}

	/**
	 * Public entry point for the same conversion.
	 */
	public static double[] fromList(List<Double> list) {
		return fromListToArray(list);
	}
	
	// Convert a double[] array to a List<Double>, using null for missing values
	private static List<Double> toList(double[] arr) {
		List<Double> list = new ArrayList<>(arr.length);
		for (double v : arr) {
			list.add(isMissing(v) ? null : Double.valueOf(v));
		}
		return list;
	}
}
