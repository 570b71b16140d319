/*
 * Maps one row of the ct_fan350p1 table as a JPA entity whose columns are plain String and
 * BigDecimal fields, each sized by its @Column length or precision and scale and given a starting
 * value by its initializer. Callers build an instance in one of two ways: the no-argument
 * constructor keeps those starting values, while the all-arguments constructor replaces them in
 * declaration order. After that, the setters change single values without any checks. equals and
 * hashCode walk the same fields in the same declaration order, so two lines hash alike whenever
 * they compare equal. Neither method reads state inherited from AuditableEntity, so only the
 * columns declared here decide equality.
 */
package org.cyberix.model.compta;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;

@Entity
@Table(name = "ct_fan350p1")
public class ComptaLine extends AuditableEntity {

	/**
	 * Single-character column whose initializer gives new instances the text "C". That value
	 * survives only when the no-argument constructor is used, because the all-arguments
	 * constructor overwrites every field.
	 */
	@Column(length = 1)
	private String rtype = "C";

	/**
	 * Precision 5 with scale 0 allows whole numbers up to 99999 in magnitude. The default is built
	 * from the string "50", so its scale is 0; a value such as 50.0 holds the same number but
	 * fails BigDecimal.equals against it.
	 */
	@Column(precision = 5, scale = 0)
	private BigDecimal rste = new BigDecimal("50");

	/**
	 * Two-character column that defaults to the empty string rather than null, so equals and
	 * hashCode start from a defined value. The length is a schema setting only, and the setter
	 * does not enforce it.
	 */
	@Column(length = 2)
	private String retab = "";

	/**
	 * Six whole digits, at most 999999 in magnitude. BigDecimal.ZERO has scale 0, which matches
	 * the declared scale, so a fresh instance and a value of 0 set the same way compare equal.
	 */
	@Column(precision = 6, scale = 0)
	private BigDecimal rgen = BigDecimal.ZERO;

	/**
	 * Eight-character text column. Like most String fields here it starts as "", so a freshly
	 * built line holds null only if a caller passes null to a setter or to the all-arguments
	 * constructor.
	 */
	@Column(length = 8)
	private String raux = "";

	/**
	 * Three whole digits, so values stay within 999 in magnitude.
	 */
	@Column(precision = 3, scale = 0)
	private BigDecimal rex = BigDecimal.ZERO;

	/**
	 * Starts a run of two-digit numeric columns (precision 2, scale 0), each limited to 99 in
	 * magnitude and defaulting to zero; every one is stored and compared on its own.
	 */
	@Column(precision = 2, scale = 0)
	private BigDecimal rperio = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal rperig = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal rperia = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal ranp = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal rmoisp = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal rjourp = BigDecimal.ZERO;

	/**
	 * One-character column whose default is the text "6". It is stored as a String rather than a
	 * number, so equals compares it character by character, and "06" or " 6" would not match it.
	 */
	@Column(length = 1)
	private String rce = "6";

	/**
	 * Three whole digits, up to 999, defaulting to zero like the two-digit columns that follow.
	 */
	@Column(precision = 3, scale = 0)
	private BigDecimal dex = BigDecimal.ZERO;

	/**
	 * First of three adjacent two-digit numeric columns of identical shape. Each holds up to 99,
	 * and nothing in this class combines them or checks one against another.
	 */
	@Column(precision = 2, scale = 0)
	private BigDecimal ddatoa = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal ddatom = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal ddatoj = BigDecimal.ZERO;

	/**
	 * Seven whole digits, up to 9999999 in magnitude.
	 */
	@Column(precision = 7, scale = 0)
	private BigDecimal dchron = BigDecimal.ZERO;

	/**
	 * Three-character text column. A longer String is kept as is in memory, and what happens to it
	 * on write depends on the database, not on this class.
	 */
	@Column(length = 3)
	private String djal = "";

	@Column(length = 8)
	private String dpiece = "";

	@Column(length = 2)
	private String dtyppi = "";

	/**
	 * Twenty-five-character text column. The same width is reused by dlib1 to dlib4 further down,
	 * so text moved between these fields fits in each.
	 */
	@Column(length = 25)
	private String dlib = "";

	/**
	 * Fifteen whole digits and no fraction, up to 999999999999999 in magnitude. This is wider than
	 * int (2147483647), so reading it with intValue silently drops high-order bits; longValue
	 * covers the whole range.
	 */
	@Column(precision = 15, scale = 0)
	private BigDecimal dmont = BigDecimal.ZERO;

	/**
	 * Precision 4 with scale 3 leaves one digit before the point, so the largest value is 9.999.
	 * For example, 1.25 fits, but 12.5 needs two integer digits and does not.
	 */
	@Column(precision = 4, scale = 3)
	private BigDecimal dcoef = BigDecimal.ZERO;

	/**
	 * Precision 15 with scale 2 gives 13 digits before the point and 2 after, so 1234567890123.45
	 * is the widest value. The default ZERO carries scale 0, not 2, which matters to equals when
	 * compared with a value of 0.00.
	 */
	@Column(precision = 15, scale = 2)
	private BigDecimal dmdev = BigDecimal.ZERO;

	/**
	 * Four whole digits, up to 9999, followed by two two-digit columns of the same numeric form.
	 */
	@Column(precision = 4, scale = 0)
	private BigDecimal decha = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dechm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dechj = BigDecimal.ZERO;

	/**
	 * Two-character text column, followed by three more two-digit numeric columns of the same
	 * shape as the earlier groups of three.
	 */
	@Column(length = 2)
	private String dtyprm = "";

	@Column(precision = 2, scale = 0)
	private BigDecimal dvala = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dvalm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dvalj = BigDecimal.ZERO;

	/**
	 * Two short text columns of two and three characters, then a one-character column, all
	 * defaulting to the empty string.
	 */
	@Column(length = 2)
	private String dsta1 = "";

	@Column(length = 3)
	private String dsta2 = "";

	@Column(length = 1)
	private String dtva = "";

	/**
	 * Eight whole digits, up to 99999999 in magnitude.
	 */
	@Column(precision = 8, scale = 0)
	private BigDecimal dbord = BigDecimal.ZERO;

	/**
	 * Six whole digits, up to 999999. The next four fields alternate a six-digit number with an
	 * eight-character text column, in two pairs that differ only by the b suffix.
	 */
	@Column(precision = 6, scale = 0)
	private BigDecimal dcontr = BigDecimal.ZERO;

	@Column(precision = 6, scale = 0)
	private BigDecimal dmat1 = BigDecimal.ZERO;

	@Column(length = 8)
	private String dmat2 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal dmat1b = BigDecimal.ZERO;

	@Column(length = 8)
	private String dmat2b = "";

	/**
	 * Two two-character text columns with empty defaults.
	 */
	@Column(length = 2)
	private String dvt = "";

	@Column(length = 2)
	private String dob = "";

	/**
	 * Precision 7 with scale 5 leaves two digits before the point. For example, 12.34567 fits,
	 * while 123.4 needs three integer digits and does not.
	 */
	@Column(precision = 7, scale = 5)
	private BigDecimal dtx = BigDecimal.ZERO;

	/**
	 * Three whole digits, up to 999, then two short text columns.
	 */
	@Column(precision = 3, scale = 0)
	private BigDecimal dlet = BigDecimal.ZERO;

	@Column(length = 2)
	private String dlit = "";

	@Column(length = 3)
	private String dfolio = "";

	/**
	 * Three-character column defaulting to the text "OCI". The String fields with a non-empty
	 * default are rtype, rce, this one and dident; all others start as "".
	 */
	@Column(length = 3)
	private String dws = "OCI";

	/**
	 * Twelve whole digits, up to 999999999999. This is beyond int range, so a caller must read it
	 * with longValue or longValueExact rather than intValue to keep every digit.
	 */
	@Column(precision = 12, scale = 0)
	private BigDecimal dint = BigDecimal.ZERO;

	/**
	 * Five whole digits, up to 99999 in magnitude.
	 */
	@Column(precision = 5, scale = 0)
	private BigDecimal dnolig = BigDecimal.ZERO;

	@Column(length = 2)
	private String dreglt = "";

	/**
	 * First of three eight-character text columns in a row. They are independent fields and are
	 * compared one by one in equals.
	 */
	@Column(length = 8)
	private String daffec = "";

	@Column(length = 8)
	private String daffe2 = "";

	@Column(length = 8)
	private String daffe3 = "";

	/**
	 * Three-character column defaulting to "OCI", the same starting text as dws. The two are
	 * separate fields, so changing one leaves the other as it was.
	 */
	@Column(length = 3)
	private String dident = "OCI";

	@Column(length = 3)
	private String dcdev = "";

	/**
	 * Three whole digits, then a fifteen-character text column.
	 */
	@Column(precision = 3, scale = 0)
	private BigDecimal dlbqe = BigDecimal.ZERO;

	@Column(length = 15)
	private String dsta15 = "";

	/**
	 * Another triple of two-digit numeric columns, each up to 99 and compared separately.
	 */
	@Column(precision = 2, scale = 0)
	private BigDecimal datgsa = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal datgsm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal datgsj = BigDecimal.ZERO;

	@Column(length = 1)
	private String drel = "";

	/**
	 * Three whole digits, followed by a further triple of two-digit columns.
	 */
	@Column(precision = 3, scale = 0)
	private BigDecimal dnbrel = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dtrela = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dtrelm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dtrelj = BigDecimal.ZERO;

	/**
	 * Two six-digit numeric columns, each up to 999999.
	 */
	@Column(precision = 6, scale = 0)
	private BigDecimal dthlet = BigDecimal.ZERO;

	@Column(precision = 6, scale = 0)
	private BigDecimal datlet = BigDecimal.ZERO;

	/**
	 * Eight whole digits, then three whole digits, then a two-character text column and a
	 * two-digit number.
	 */
	@Column(precision = 8, scale = 0)
	private BigDecimal dsvech = BigDecimal.ZERO;

	@Column(precision = 3, scale = 0)
	private BigDecimal dnbech = BigDecimal.ZERO;

	@Column(length = 2)
	private String dsvreg = "";

	@Column(precision = 2, scale = 0)
	private BigDecimal dsvper = BigDecimal.ZERO;

	/**
	 * Six-character text column with an empty default.
	 */
	@Column(length = 6)
	private String dsgen = "";

	/**
	 * First of ten one-character columns, dt01 to dt10. Each is a separate field, so code that
	 * handles them as a group has to name each getter and setter in turn.
	 */
	@Column(length = 1)
	private String dt01 = "";

	@Column(length = 1)
	private String dt02 = "";

	@Column(length = 1)
	private String dt03 = "";

	@Column(length = 1)
	private String dt04 = "";

	@Column(length = 1)
	private String dt05 = "";

	@Column(length = 1)
	private String dt06 = "";

	@Column(length = 1)
	private String dt07 = "";

	@Column(length = 1)
	private String dt08 = "";

	@Column(length = 1)
	private String dt09 = "";

	@Column(length = 1)
	private String dt10 = "";

	/**
	 * Twenty-character text column with an empty default.
	 */
	@Column(length = 20)
	private String dsta20 = "";

	/**
	 * First of nine sets with the same three column shapes: a six-character String, a
	 * two-character String and a six-digit number. The later sets carry the suffixes 2 through 9
	 * and have identical sizes and defaults.
	 */
	@Column(length = 6)
	private String rsect = "";

	@Column(length = 2)
	private String rchap = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat = BigDecimal.ZERO;

	/**
	 * Six-character and then fifteen-character text columns.
	 */
	@Column(length = 6)
	private String rsymb = "";

	@Column(length = 15)
	private String rart = "";

	/**
	 * Precision 15 with scale 5 leaves ten digits before the point, so the widest value is
	 * 9999999999.99999. The default ZERO has scale 0, so equals treats it as different from
	 * 0.00000.
	 */
	@Column(precision = 15, scale = 5)
	private BigDecimal aqte = BigDecimal.ZERO;

	/**
	 * Same shape as the column above: ten integer digits and five decimals.
	 */
	@Column(precision = 15, scale = 5)
	private BigDecimal astd = BigDecimal.ZERO;

	/**
	 * Two-character text column, followed by a six-digit number paired with an eight-character
	 * text column.
	 */
	@Column(length = 2)
	private String auncot = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal amat1 = BigDecimal.ZERO;

	@Column(length = 8)
	private String amat2 = "";

	/**
	 * Two six-digit numeric columns and then a five-digit one, all defaulting to zero.
	 */
	@Column(precision = 6, scale = 0)
	private BigDecimal athlet = BigDecimal.ZERO;

	@Column(precision = 6, scale = 0)
	private BigDecimal aatlet = BigDecimal.ZERO;

	@Column(precision = 5, scale = 0)
	private BigDecimal alet = BigDecimal.ZERO;

	/**
	 * First of ten one-character columns, at01 to at10, shaped like dt01 to dt10 but stored as
	 * distinct fields.
	 */
	@Column(length = 1)
	private String at01 = "";

	@Column(length = 1)
	private String at02 = "";

	@Column(length = 1)
	private String at03 = "";

	@Column(length = 1)
	private String at04 = "";

	@Column(length = 1)
	private String at05 = "";

	@Column(length = 1)
	private String at06 = "";

	@Column(length = 1)
	private String at07 = "";

	@Column(length = 1)
	private String at08 = "";

	@Column(length = 1)
	private String at09 = "";

	@Column(length = 1)
	private String at10 = "";

	/**
	 * Four twenty-five-character text columns, each as wide as dlib and each defaulting to "".
	 */
	@Column(length = 25)
	private String dlib1 = "";

	@Column(length = 25)
	private String dlib2 = "";

	@Column(length = 25)
	private String dlib3 = "";

	@Column(length = 25)
	private String dlib4 = "";

	/**
	 * Two five-digit numeric columns, each up to 99999.
	 */
	@Column(precision = 5, scale = 0)
	private BigDecimal dbqe = BigDecimal.ZERO;

	@Column(precision = 5, scale = 0)
	private BigDecimal dgui = BigDecimal.ZERO;

	/**
	 * Eleven-character text column. Being a String, it keeps any leading zeros exactly as given,
	 * whereas a numeric field would not.
	 */
	@Column(length = 11)
	private String dcpte = "";

	/**
	 * Two-digit numeric column, followed by a triple of two-digit columns and a three-digit one.
	 */
	@Column(precision = 2, scale = 0)
	private BigDecimal drib = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal drelva = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal drelvm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal drelvj = BigDecimal.ZERO;

	@Column(precision = 3, scale = 0)
	private BigDecimal dnrel = BigDecimal.ZERO;

	/**
	 * Another triple of two-digit columns, then one more two-digit column.
	 */
	@Column(precision = 2, scale = 0)
	private BigDecimal drbqa = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal drbqm = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal drbqj = BigDecimal.ZERO;

	@Column(precision = 2, scale = 0)
	private BigDecimal dnban = BigDecimal.ZERO;

	/**
	 * Four short text columns of one, ten, one and one characters.
	 */
	@Column(length = 1)
	private String dentre = "";

	@Column(length = 10)
	private String dreft = "";

	@Column(length = 1)
	private String dcode = "";

	@Column(length = 1)
	private String drce = "";

	/**
	 * Two-hundred-character text column, the widest here together with ders.
	 */
	@Column(length = 200)
	private String der = "";

	/**
	 * Twenty-five-character text column.
	 */
	@Column(length = 25)
	private String derptf = "";

	/**
	 * Two twelve-digit numeric columns, up to 999999999999 each, beyond int range.
	 */
	@Column(precision = 12, scale = 0)
	private BigDecimal rdebmj = BigDecimal.ZERO;

	@Column(precision = 12, scale = 0)
	private BigDecimal rfinmj = BigDecimal.ZERO;

	/**
	 * Second of the nine repeated sets (six-character text, two-character text, six-digit number).
	 * Sets 2 to 9 follow in order with no gaps.
	 */
	@Column(length = 6)
	private String rsect2 = "";

	@Column(length = 2)
	private String rchap2 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat2 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect3 = "";

	@Column(length = 2)
	private String rchap3 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat3 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect4 = "";

	@Column(length = 2)
	private String rchap4 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat4 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect5 = "";

	@Column(length = 2)
	private String rchap5 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat5 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect6 = "";

	@Column(length = 2)
	private String rchap6 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat6 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect7 = "";

	@Column(length = 2)
	private String rchap7 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat7 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect8 = "";

	@Column(length = 2)
	private String rchap8 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat8 = BigDecimal.ZERO;

	@Column(length = 6)
	private String rsect9 = "";

	@Column(length = 2)
	private String rchap9 = "";

	@Column(precision = 6, scale = 0)
	private BigDecimal rnat9 = BigDecimal.ZERO;

	/**
	 * Five whole digits, up to 99999.
	 */
	@Column(precision = 5, scale = 0)
	private BigDecimal ligana = BigDecimal.ZERO;

	/**
	 * Thirty-six-character text column.
	 */
	@Column(length = 36)
	private String asta36 = "";

	/**
	 * Last declared field, a two-hundred-character text column. It is also the last value compared
	 * in equals, hashed in hashCode and assigned in the all-arguments constructor.
	 */
	@Column(length = 200)
	private String ders = "";

	/**
	 * Returns the stored reference directly. String and BigDecimal are immutable, so a caller
	 * cannot change this line through the returned value and has to go through the setter.
	 */
	public String getRtype() {
		return rtype;
	}

	/**
	 * Returns the BigDecimal with whatever scale it was given. Use compareTo rather than equals
	 * when 50 and 50.00 should count as the same number.
	 */
	public BigDecimal getRste() {
		return rste;
	}

	public String getRetab() {
		return retab;
	}

	public BigDecimal getRgen() {
		return rgen;
	}

	public String getRaux() {
		return raux;
	}

	public BigDecimal getRex() {
		return rex;
	}

	public BigDecimal getRperio() {
		return rperio;
	}

	public BigDecimal getRperig() {
		return rperig;
	}

	public BigDecimal getRperia() {
		return rperia;
	}

	public BigDecimal getRanp() {
		return ranp;
	}

	public BigDecimal getRmoisp() {
		return rmoisp;
	}

	public BigDecimal getRjourp() {
		return rjourp;
	}

	public String getRce() {
		return rce;
	}

	public BigDecimal getDex() {
		return dex;
	}

	public BigDecimal getDdatoa() {
		return ddatoa;
	}

	public BigDecimal getDdatom() {
		return ddatom;
	}

	public BigDecimal getDdatoj() {
		return ddatoj;
	}

	public BigDecimal getDchron() {
		return dchron;
	}

	public String getDjal() {
		return djal;
	}

	public String getDpiece() {
		return dpiece;
	}

	public String getDtyppi() {
		return dtyppi;
	}

	public String getDlib() {
		return dlib;
	}

	/**
	 * May hold up to fifteen digits. Callers doing arithmetic should stay in BigDecimal or use
	 * longValue, since intValue drops digits above 2147483647.
	 */
	public BigDecimal getDmont() {
		return dmont;
	}

	/**
	 * Returns the value as stored. A value the setter accepted beyond the column's 9.999 range
	 * comes back unchanged from memory, because nothing here narrows it.
	 */
	public BigDecimal getDcoef() {
		return dcoef;
	}

	public BigDecimal getDmdev() {
		return dmdev;
	}

	public BigDecimal getDecha() {
		return decha;
	}

	public BigDecimal getDechm() {
		return dechm;
	}

	public BigDecimal getDechj() {
		return dechj;
	}

	public String getDtyprm() {
		return dtyprm;
	}

	public BigDecimal getDvala() {
		return dvala;
	}

	public BigDecimal getDvalm() {
		return dvalm;
	}

	public BigDecimal getDvalj() {
		return dvalj;
	}

	public String getDsta1() {
		return dsta1;
	}

	public String getDsta2() {
		return dsta2;
	}

	public String getDtva() {
		return dtva;
	}

	public BigDecimal getDbord() {
		return dbord;
	}

	public BigDecimal getDcontr() {
		return dcontr;
	}

	public BigDecimal getDmat1() {
		return dmat1;
	}

	public String getDmat2() {
		return dmat2;
	}

	public BigDecimal getDmat1b() {
		return dmat1b;
	}

	public String getDmat2b() {
		return dmat2b;
	}

	public String getDvt() {
		return dvt;
	}

	public String getDob() {
		return dob;
	}

	/**
	 * Returns the value with its own scale, which need not be 5. A caller formatting it should set
	 * the scale itself, for example with setScale and a rounding mode.
	 */
	public BigDecimal getDtx() {
		return dtx;
	}

	public BigDecimal getDlet() {
		return dlet;
	}

	public String getDlit() {
		return dlit;
	}

	public String getDfolio() {
		return dfolio;
	}

	public String getDws() {
		return dws;
	}

	public BigDecimal getDint() {
		return dint;
	}

	public BigDecimal getDnolig() {
		return dnolig;
	}

	public String getDreglt() {
		return dreglt;
	}

	public String getDaffec() {
		return daffec;
	}

	public String getDaffe2() {
		return daffe2;
	}

	public String getDaffe3() {
		return daffe3;
	}

	public String getDident() {
		return dident;
	}

	public String getDcdev() {
		return dcdev;
	}

	public BigDecimal getDlbqe() {
		return dlbqe;
	}

	public String getDsta15() {
		return dsta15;
	}

	public BigDecimal getDatgsa() {
		return datgsa;
	}

	public BigDecimal getDatgsm() {
		return datgsm;
	}

	public BigDecimal getDatgsj() {
		return datgsj;
	}

	public String getDrel() {
		return drel;
	}

	public BigDecimal getDnbrel() {
		return dnbrel;
	}

	public BigDecimal getDtrela() {
		return dtrela;
	}

	public BigDecimal getDtrelm() {
		return dtrelm;
	}

	public BigDecimal getDtrelj() {
		return dtrelj;
	}

	public BigDecimal getDthlet() {
		return dthlet;
	}

	public BigDecimal getDatlet() {
		return datlet;
	}

	public BigDecimal getDsvech() {
		return dsvech;
	}

	public BigDecimal getDnbech() {
		return dnbech;
	}

	public String getDsvreg() {
		return dsvreg;
	}

	public BigDecimal getDsvper() {
		return dsvper;
	}

	public String getDsgen() {
		return dsgen;
	}

	public String getDt01() {
		return dt01;
	}

	public String getDt02() {
		return dt02;
	}

	public String getDt03() {
		return dt03;
	}

	public String getDt04() {
		return dt04;
	}

	public String getDt05() {
		return dt05;
	}

	public String getDt06() {
		return dt06;
	}

	public String getDt07() {
		return dt07;
	}

	public String getDt08() {
		return dt08;
	}

	public String getDt09() {
		return dt09;
	}

	public String getDt10() {
		return dt10;
	}

	public String getDsta20() {
		return dsta20;
	}

	public String getRsect() {
		return rsect;
	}

	public String getRchap() {
		return rchap;
	}

	public BigDecimal getRnat() {
		return rnat;
	}

	public String getRsymb() {
		return rsymb;
	}

	public String getRart() {
		return rart;
	}

	/**
	 * The returned value may carry any scale a caller set. For instance, 3 and 3.00000 both come
	 * back as given, and they are not equal under BigDecimal.equals.
	 */
	public BigDecimal getAqte() {
		return aqte;
	}

	public BigDecimal getAstd() {
		return astd;
	}

	public String getAuncot() {
		return auncot;
	}

	public BigDecimal getAmat1() {
		return amat1;
	}

	public String getAmat2() {
		return amat2;
	}

	public BigDecimal getAthlet() {
		return athlet;
	}

	public BigDecimal getAatlet() {
		return aatlet;
	}

	public BigDecimal getAlet() {
		return alet;
	}

	public String getAt01() {
		return at01;
	}

	public String getAt02() {
		return at02;
	}

	public String getAt03() {
		return at03;
	}

	public String getAt04() {
		return at04;
	}

	public String getAt05() {
		return at05;
	}

	public String getAt06() {
		return at06;
	}

	public String getAt07() {
		return at07;
	}

	public String getAt08() {
		return at08;
	}

	public String getAt09() {
		return at09;
	}

	public String getAt10() {
		return at10;
	}

	public String getDlib1() {
		return dlib1;
	}

	public String getDlib2() {
		return dlib2;
	}

	public String getDlib3() {
		return dlib3;
	}

	public String getDlib4() {
		return dlib4;
	}

	public BigDecimal getDbqe() {
		return dbqe;
	}

	public BigDecimal getDgui() {
		return dgui;
	}

	public String getDcpte() {
		return dcpte;
	}

	public BigDecimal getDrib() {
		return drib;
	}

	public BigDecimal getDrelva() {
		return drelva;
	}

	public BigDecimal getDrelvm() {
		return drelvm;
	}

	public BigDecimal getDrelvj() {
		return drelvj;
	}

	public BigDecimal getDnrel() {
		return dnrel;
	}

	public BigDecimal getDrbqa() {
		return drbqa;
	}

	public BigDecimal getDrbqm() {
		return drbqm;
	}

	public BigDecimal getDrbqj() {
		return drbqj;
	}

	public BigDecimal getDnban() {
		return dnban;
	}

	public String getDentre() {
		return dentre;
	}

	public String getDreft() {
		return dreft;
	}

	public String getDcode() {
		return dcode;
	}

	public String getDrce() {
		return drce;
	}

	/**
	 * Can return null if null was set, even though the initializer starts the field at "". Callers
	 * that concatenate or measure its length should allow for that.
	 */
	public String getDer() {
		return der;
	}

	public String getDerptf() {
		return derptf;
	}

	public BigDecimal getRdebmj() {
		return rdebmj;
	}

	public BigDecimal getRfinmj() {
		return rfinmj;
	}

	public String getRsect2() {
		return rsect2;
	}

	public String getRchap2() {
		return rchap2;
	}

	public BigDecimal getRnat2() {
		return rnat2;
	}

	public String getRsect3() {
		return rsect3;
	}

	public String getRchap3() {
		return rchap3;
	}

	public BigDecimal getRnat3() {
		return rnat3;
	}

	public String getRsect4() {
		return rsect4;
	}

	public String getRchap4() {
		return rchap4;
	}

	public BigDecimal getRnat4() {
		return rnat4;
	}

	public String getRsect5() {
		return rsect5;
	}

	public String getRchap5() {
		return rchap5;
	}

	public BigDecimal getRnat5() {
		return rnat5;
	}

	public String getRsect6() {
		return rsect6;
	}

	public String getRchap6() {
		return rchap6;
	}

	public BigDecimal getRnat6() {
		return rnat6;
	}

	public String getRsect7() {
		return rsect7;
	}

	public String getRchap7() {
		return rchap7;
	}

	public BigDecimal getRnat7() {
		return rnat7;
	}

	public String getRsect8() {
		return rsect8;
	}

	public String getRchap8() {
		return rchap8;
	}

	public BigDecimal getRnat8() {
		return rnat8;
	}

	public String getRsect9() {
		return rsect9;
	}

	public String getRchap9() {
		return rchap9;
	}

	public BigDecimal getRnat9() {
		return rnat9;
	}

	/**
	 * Five-digit numeric value returned as stored, zero when never set.
	 */
	public BigDecimal getLigana() {
		return ligana;
	}

	public String getAsta36() {
		return asta36;
	}

	/**
	 * Last getter; like the others it returns the field without copying or defaulting.
	 */
	public String getDers() {
		return ders;
	}

	/**
	 * Stores the argument without checks. null, the empty string and text longer than the
	 * one-character column are all accepted, and each changes the result of equals and hashCode.
	 */
	public void setRtype(String rtype) {
		this.rtype = rtype;
	}

	/**
	 * Replaces the default of 50. The column has scale 0, yet a value such as 50.5 is kept with
	 * its fraction here, because nothing in this class rounds it.
	 */
	public void setRste(BigDecimal rste) {
		this.rste = rste;
	}

	public void setRetab(String retab) {
		this.retab = retab;
	}

	public void setRgen(BigDecimal rgen) {
		this.rgen = rgen;
	}

	public void setRaux(String raux) {
		this.raux = raux;
	}

	public void setRex(BigDecimal rex) {
		this.rex = rex;
	}

	public void setRperio(BigDecimal rperio) {
		this.rperio = rperio;
	}

	public void setRperig(BigDecimal rperig) {
		this.rperig = rperig;
	}

	public void setRperia(BigDecimal rperia) {
		this.rperia = rperia;
	}

	public void setRanp(BigDecimal ranp) {
		this.ranp = ranp;
	}

	public void setRmoisp(BigDecimal rmoisp) {
		this.rmoisp = rmoisp;
	}

	public void setRjourp(BigDecimal rjourp) {
		this.rjourp = rjourp;
	}

	/**
	 * Overwrites the default "6". Passing the number's text with padding, such as " 6", produces a
	 * different String that equals will not match against "6".
	 */
	public void setRce(String rce) {
		this.rce = rce;
	}

	public void setDex(BigDecimal dex) {
		this.dex = dex;
	}

	public void setDdatoa(BigDecimal ddatoa) {
		this.ddatoa = ddatoa;
	}

	public void setDdatom(BigDecimal ddatom) {
		this.ddatom = ddatom;
	}

	public void setDdatoj(BigDecimal ddatoj) {
		this.ddatoj = ddatoj;
	}

	public void setDchron(BigDecimal dchron) {
		this.dchron = dchron;
	}

	public void setDjal(String djal) {
		this.djal = djal;
	}

	public void setDpiece(String dpiece) {
		this.dpiece = dpiece;
	}

	public void setDtyppi(String dtyppi) {
		this.dtyppi = dtyppi;
	}

	/**
	 * Accepts text of any length, although the column holds 25 characters. A caller that must fit
	 * the column should shorten the text before calling.
	 */
	public void setDlib(String dlib) {
		this.dlib = dlib;
	}

	public void setDmont(BigDecimal dmont) {
		this.dmont = dmont;
	}

	/**
	 * No range check: values beyond 9.999 or with more than three decimals are kept in memory as
	 * given.
	 */
	public void setDcoef(BigDecimal dcoef) {
		this.dcoef = dcoef;
	}

	/**
	 * Stores the scale the caller chose. Setting 0.00 here makes the line unequal to a fresh one
	 * whose default is ZERO with scale 0, even though the two hold the same number.
	 */
	public void setDmdev(BigDecimal dmdev) {
		this.dmdev = dmdev;
	}

	public void setDecha(BigDecimal decha) {
		this.decha = decha;
	}

	public void setDechm(BigDecimal dechm) {
		this.dechm = dechm;
	}

	public void setDechj(BigDecimal dechj) {
		this.dechj = dechj;
	}

	public void setDtyprm(String dtyprm) {
		this.dtyprm = dtyprm;
	}

	public void setDvala(BigDecimal dvala) {
		this.dvala = dvala;
	}

	public void setDvalm(BigDecimal dvalm) {
		this.dvalm = dvalm;
	}

	public void setDvalj(BigDecimal dvalj) {
		this.dvalj = dvalj;
	}

	public void setDsta1(String dsta1) {
		this.dsta1 = dsta1;
	}

	public void setDsta2(String dsta2) {
		this.dsta2 = dsta2;
	}

	public void setDtva(String dtva) {
		this.dtva = dtva;
	}

	public void setDbord(BigDecimal dbord) {
		this.dbord = dbord;
	}

	public void setDcontr(BigDecimal dcontr) {
		this.dcontr = dcontr;
	}

	public void setDmat1(BigDecimal dmat1) {
		this.dmat1 = dmat1;
	}

	public void setDmat2(String dmat2) {
		this.dmat2 = dmat2;
	}

	public void setDmat1b(BigDecimal dmat1b) {
		this.dmat1b = dmat1b;
	}

	public void setDmat2b(String dmat2b) {
		this.dmat2b = dmat2b;
	}

	public void setDvt(String dvt) {
		this.dvt = dvt;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	/**
	 * Kept as given; with two digits before the point, a value of 100 or more does not fit the
	 * column's precision of 7 and scale 5.
	 */
	public void setDtx(BigDecimal dtx) {
		this.dtx = dtx;
	}

	public void setDlet(BigDecimal dlet) {
		this.dlet = dlet;
	}

	public void setDlit(String dlit) {
		this.dlit = dlit;
	}

	public void setDfolio(String dfolio) {
		this.dfolio = dfolio;
	}

	/**
	 * Replaces the "OCI" default. Setting null makes the hash contribution 43 in hashCode and
	 * requires the other line's value to be null too for equals to hold.
	 */
	public void setDws(String dws) {
		this.dws = dws;
	}

	public void setDint(BigDecimal dint) {
		this.dint = dint;
	}

	public void setDnolig(BigDecimal dnolig) {
		this.dnolig = dnolig;
	}

	public void setDreglt(String dreglt) {
		this.dreglt = dreglt;
	}

	public void setDaffec(String daffec) {
		this.daffec = daffec;
	}

	public void setDaffe2(String daffe2) {
		this.daffe2 = daffe2;
	}

	public void setDaffe3(String daffe3) {
		this.daffe3 = daffe3;
	}

	/**
	 * Replaces the "OCI" default independently of dws; the two are never kept in step by this
	 * class.
	 */
	public void setDident(String dident) {
		this.dident = dident;
	}

	public void setDcdev(String dcdev) {
		this.dcdev = dcdev;
	}

	public void setDlbqe(BigDecimal dlbqe) {
		this.dlbqe = dlbqe;
	}

	public void setDsta15(String dsta15) {
		this.dsta15 = dsta15;
	}

	public void setDatgsa(BigDecimal datgsa) {
		this.datgsa = datgsa;
	}

	public void setDatgsm(BigDecimal datgsm) {
		this.datgsm = datgsm;
	}

	public void setDatgsj(BigDecimal datgsj) {
		this.datgsj = datgsj;
	}

	public void setDrel(String drel) {
		this.drel = drel;
	}

	public void setDnbrel(BigDecimal dnbrel) {
		this.dnbrel = dnbrel;
	}

	public void setDtrela(BigDecimal dtrela) {
		this.dtrela = dtrela;
	}

	public void setDtrelm(BigDecimal dtrelm) {
		this.dtrelm = dtrelm;
	}

	public void setDtrelj(BigDecimal dtrelj) {
		this.dtrelj = dtrelj;
	}

	public void setDthlet(BigDecimal dthlet) {
		this.dthlet = dthlet;
	}

	public void setDatlet(BigDecimal datlet) {
		this.datlet = datlet;
	}

	public void setDsvech(BigDecimal dsvech) {
		this.dsvech = dsvech;
	}

	public void setDnbech(BigDecimal dnbech) {
		this.dnbech = dnbech;
	}

	public void setDsvreg(String dsvreg) {
		this.dsvreg = dsvreg;
	}

	public void setDsvper(BigDecimal dsvper) {
		this.dsvper = dsvper;
	}

	public void setDsgen(String dsgen) {
		this.dsgen = dsgen;
	}

	public void setDt01(String dt01) {
		this.dt01 = dt01;
	}

	public void setDt02(String dt02) {
		this.dt02 = dt02;
	}

	public void setDt03(String dt03) {
		this.dt03 = dt03;
	}

	public void setDt04(String dt04) {
		this.dt04 = dt04;
	}

	public void setDt05(String dt05) {
		this.dt05 = dt05;
	}

	public void setDt06(String dt06) {
		this.dt06 = dt06;
	}

	public void setDt07(String dt07) {
		this.dt07 = dt07;
	}

	public void setDt08(String dt08) {
		this.dt08 = dt08;
	}

	public void setDt09(String dt09) {
		this.dt09 = dt09;
	}

	public void setDt10(String dt10) {
		this.dt10 = dt10;
	}

	public void setDsta20(String dsta20) {
		this.dsta20 = dsta20;
	}

	public void setRsect(String rsect) {
		this.rsect = rsect;
	}

	public void setRchap(String rchap) {
		this.rchap = rchap;
	}

	public void setRnat(BigDecimal rnat) {
		this.rnat = rnat;
	}

	public void setRsymb(String rsymb) {
		this.rsymb = rsymb;
	}

	public void setRart(String rart) {
		this.rart = rart;
	}

	/**
	 * Accepts any scale. Setting 2 versus 2.00000 gives lines that are numerically the same but
	 * unequal under equals, because BigDecimal.equals also compares scale.
	 */
	public void setAqte(BigDecimal aqte) {
		this.aqte = aqte;
	}

	public void setAstd(BigDecimal astd) {
		this.astd = astd;
	}

	public void setAuncot(String auncot) {
		this.auncot = auncot;
	}

	public void setAmat1(BigDecimal amat1) {
		this.amat1 = amat1;
	}

	public void setAmat2(String amat2) {
		this.amat2 = amat2;
	}

	public void setAthlet(BigDecimal athlet) {
		this.athlet = athlet;
	}

	public void setAatlet(BigDecimal aatlet) {
		this.aatlet = aatlet;
	}

	public void setAlet(BigDecimal alet) {
		this.alet = alet;
	}

	public void setAt01(String at01) {
		this.at01 = at01;
	}

	public void setAt02(String at02) {
		this.at02 = at02;
	}

	public void setAt03(String at03) {
		this.at03 = at03;
	}

	public void setAt04(String at04) {
		this.at04 = at04;
	}

	public void setAt05(String at05) {
		this.at05 = at05;
	}

	public void setAt06(String at06) {
		this.at06 = at06;
	}

	public void setAt07(String at07) {
		this.at07 = at07;
	}

	public void setAt08(String at08) {
		this.at08 = at08;
	}

	public void setAt09(String at09) {
		this.at09 = at09;
	}

	public void setAt10(String at10) {
		this.at10 = at10;
	}

	public void setDlib1(String dlib1) {
		this.dlib1 = dlib1;
	}

	public void setDlib2(String dlib2) {
		this.dlib2 = dlib2;
	}

	public void setDlib3(String dlib3) {
		this.dlib3 = dlib3;
	}

	public void setDlib4(String dlib4) {
		this.dlib4 = dlib4;
	}

	public void setDbqe(BigDecimal dbqe) {
		this.dbqe = dbqe;
	}

	public void setDgui(BigDecimal dgui) {
		this.dgui = dgui;
	}

	public void setDcpte(String dcpte) {
		this.dcpte = dcpte;
	}

	public void setDrib(BigDecimal drib) {
		this.drib = drib;
	}

	public void setDrelva(BigDecimal drelva) {
		this.drelva = drelva;
	}

	public void setDrelvm(BigDecimal drelvm) {
		this.drelvm = drelvm;
	}

	public void setDrelvj(BigDecimal drelvj) {
		this.drelvj = drelvj;
	}

	public void setDnrel(BigDecimal dnrel) {
		this.dnrel = dnrel;
	}

	public void setDrbqa(BigDecimal drbqa) {
		this.drbqa = drbqa;
	}

	public void setDrbqm(BigDecimal drbqm) {
		this.drbqm = drbqm;
	}

	public void setDrbqj(BigDecimal drbqj) {
		this.drbqj = drbqj;
	}

	public void setDnban(BigDecimal dnban) {
		this.dnban = dnban;
	}

	public void setDentre(String dentre) {
		this.dentre = dentre;
	}

	public void setDreft(String dreft) {
		this.dreft = dreft;
	}

	public void setDcode(String dcode) {
		this.dcode = dcode;
	}

	public void setDrce(String drce) {
		this.drce = drce;
	}

	/**
	 * Accepts text beyond the 200-character column length; only the database decides what happens
	 * to the excess when the row is written.
	 */
	public void setDer(String der) {
		this.der = der;
	}

	public void setDerptf(String derptf) {
		this.derptf = derptf;
	}

	public void setRdebmj(BigDecimal rdebmj) {
		this.rdebmj = rdebmj;
	}

	public void setRfinmj(BigDecimal rfinmj) {
		this.rfinmj = rfinmj;
	}

	public void setRsect2(String rsect2) {
		this.rsect2 = rsect2;
	}

	public void setRchap2(String rchap2) {
		this.rchap2 = rchap2;
	}

	public void setRnat2(BigDecimal rnat2) {
		this.rnat2 = rnat2;
	}

	public void setRsect3(String rsect3) {
		this.rsect3 = rsect3;
	}

	public void setRchap3(String rchap3) {
		this.rchap3 = rchap3;
	}

	public void setRnat3(BigDecimal rnat3) {
		this.rnat3 = rnat3;
	}

	public void setRsect4(String rsect4) {
		this.rsect4 = rsect4;
	}

	public void setRchap4(String rchap4) {
		this.rchap4 = rchap4;
	}

	public void setRnat4(BigDecimal rnat4) {
		this.rnat4 = rnat4;
	}

	public void setRsect5(String rsect5) {
		this.rsect5 = rsect5;
	}

	public void setRchap5(String rchap5) {
		this.rchap5 = rchap5;
	}

	public void setRnat5(BigDecimal rnat5) {
		this.rnat5 = rnat5;
	}

	public void setRsect6(String rsect6) {
		this.rsect6 = rsect6;
	}

	public void setRchap6(String rchap6) {
		this.rchap6 = rchap6;
	}

	public void setRnat6(BigDecimal rnat6) {
		this.rnat6 = rnat6;
	}

	public void setRsect7(String rsect7) {
		this.rsect7 = rsect7;
	}

	public void setRchap7(String rchap7) {
		this.rchap7 = rchap7;
	}

	public void setRnat7(BigDecimal rnat7) {
		this.rnat7 = rnat7;
	}

	public void setRsect8(String rsect8) {
		this.rsect8 = rsect8;
	}

	public void setRchap8(String rchap8) {
		this.rchap8 = rchap8;
	}

	public void setRnat8(BigDecimal rnat8) {
		this.rnat8 = rnat8;
	}

	public void setRsect9(String rsect9) {
		this.rsect9 = rsect9;
	}

	public void setRchap9(String rchap9) {
		this.rchap9 = rchap9;
	}

	public void setRnat9(BigDecimal rnat9) {
		this.rnat9 = rnat9;
	}

	/**
	 * Stores the value as given, with no check against the five-digit column width.
	 */
	public void setLigana(BigDecimal ligana) {
		this.ligana = ligana;
	}

	public void setAsta36(String asta36) {
		this.asta36 = asta36;
	}

	/**
	 * Last setter; like the rest it does no validation, and any change alters the hash of this
	 * instance.
	 */
	public void setDers(String ders) {
		this.ders = ders;
	}

	@Override
	public boolean equals(final Object o) {
		// Identity check first: an instance always equals itself, and this skips every field
		// comparison in that case.
		if (o == this) return true;
		// instanceof is false for null, so equals(null) returns false instead of throwing. An
		// object of an unrelated type is rejected here too.
		if (!(o instanceof ComptaLine)) return false;
		final ComptaLine other = (ComptaLine) o;
		// Asks the other object whether it accepts this one. A subclass that overrides canEqual to
		// demand its own type makes a ComptaLine and the subclass instance unequal in both
		// directions, which keeps equals symmetric.
		if (!other.canEqual((Object) this)) return false;
		// Values are read through the getters rather than the fields, so a subclass overriding a
		// getter also changes what equals compares.
		final Object this$rtype = this.getRtype();
		final Object other$rtype = other.getRtype();
		// Null-safe comparison: two nulls count as a match, one null against a value is a
		// mismatch, and otherwise String.equals decides. That check is case-sensitive, so "c" and
		// "C" differ.
		if (this$rtype == null ? other$rtype != null : !this$rtype.equals(other$rtype)) return false;
		final Object this$rste = this.getRste();
		final Object other$rste = other.getRste();
		// BigDecimal.equals compares value and scale together. A line holding 50 and another
		// holding 50.0 are therefore unequal, even though compareTo would return 0.
		if (this$rste == null ? other$rste != null : !this$rste.equals(other$rste)) return false;
		final Object this$retab = this.getRetab();
		final Object other$retab = other.getRetab();
		// An empty string and null are different here, so a line built with "" and one with null
		// for this column never compare equal.
		if (this$retab == null ? other$retab != null : !this$retab.equals(other$retab)) return false;
		final Object this$rgen = this.getRgen();
		final Object other$rgen = other.getRgen();
		if (this$rgen == null ? other$rgen != null : !this$rgen.equals(other$rgen)) return false;
		final Object this$raux = this.getRaux();
		final Object other$raux = other.getRaux();
		if (this$raux == null ? other$raux != null : !this$raux.equals(other$raux)) return false;
		final Object this$rex = this.getRex();
		final Object other$rex = other.getRex();
		if (this$rex == null ? other$rex != null : !this$rex.equals(other$rex)) return false;
		final Object this$rperio = this.getRperio();
		final Object other$rperio = other.getRperio();
		if (this$rperio == null ? other$rperio != null : !this$rperio.equals(other$rperio)) return false;
		final Object this$rperig = this.getRperig();
		final Object other$rperig = other.getRperig();
		if (this$rperig == null ? other$rperig != null : !this$rperig.equals(other$rperig)) return false;
		final Object this$rperia = this.getRperia();
		final Object other$rperia = other.getRperia();
		if (this$rperia == null ? other$rperia != null : !this$rperia.equals(other$rperia)) return false;
		final Object this$ranp = this.getRanp();
		final Object other$ranp = other.getRanp();
		if (this$ranp == null ? other$ranp != null : !this$ranp.equals(other$ranp)) return false;
		final Object this$rmoisp = this.getRmoisp();
		final Object other$rmoisp = other.getRmoisp();
		if (this$rmoisp == null ? other$rmoisp != null : !this$rmoisp.equals(other$rmoisp)) return false;
		final Object this$rjourp = this.getRjourp();
		final Object other$rjourp = other.getRjourp();
		if (this$rjourp == null ? other$rjourp != null : !this$rjourp.equals(other$rjourp)) return false;
		final Object this$rce = this.getRce();
		final Object other$rce = other.getRce();
		if (this$rce == null ? other$rce != null : !this$rce.equals(other$rce)) return false;
		final Object this$dex = this.getDex();
		final Object other$dex = other.getDex();
		if (this$dex == null ? other$dex != null : !this$dex.equals(other$dex)) return false;
		final Object this$ddatoa = this.getDdatoa();
		final Object other$ddatoa = other.getDdatoa();
		if (this$ddatoa == null ? other$ddatoa != null : !this$ddatoa.equals(other$ddatoa)) return false;
		final Object this$ddatom = this.getDdatom();
		final Object other$ddatom = other.getDdatom();
		if (this$ddatom == null ? other$ddatom != null : !this$ddatom.equals(other$ddatom)) return false;
		final Object this$ddatoj = this.getDdatoj();
		final Object other$ddatoj = other.getDdatoj();
		if (this$ddatoj == null ? other$ddatoj != null : !this$ddatoj.equals(other$ddatoj)) return false;
		final Object this$dchron = this.getDchron();
		final Object other$dchron = other.getDchron();
		if (this$dchron == null ? other$dchron != null : !this$dchron.equals(other$dchron)) return false;
		final Object this$djal = this.getDjal();
		final Object other$djal = other.getDjal();
		if (this$djal == null ? other$djal != null : !this$djal.equals(other$djal)) return false;
		final Object this$dpiece = this.getDpiece();
		final Object other$dpiece = other.getDpiece();
		if (this$dpiece == null ? other$dpiece != null : !this$dpiece.equals(other$dpiece)) return false;
		final Object this$dtyppi = this.getDtyppi();
		final Object other$dtyppi = other.getDtyppi();
		if (this$dtyppi == null ? other$dtyppi != null : !this$dtyppi.equals(other$dtyppi)) return false;
		final Object this$dlib = this.getDlib();
		final Object other$dlib = other.getDlib();
		if (this$dlib == null ? other$dlib != null : !this$dlib.equals(other$dlib)) return false;
		final Object this$dmont = this.getDmont();
		final Object other$dmont = other.getDmont();
		// Fifteen-digit values are compared exactly, with no tolerance, so any difference in the
		// last digit ends the comparison with false.
		if (this$dmont == null ? other$dmont != null : !this$dmont.equals(other$dmont)) return false;
		final Object this$dcoef = this.getDcoef();
		final Object other$dcoef = other.getDcoef();
		if (this$dcoef == null ? other$dcoef != null : !this$dcoef.equals(other$dcoef)) return false;
		final Object this$dmdev = this.getDmdev();
		final Object other$dmdev = other.getDmdev();
		// A two-decimal value read back as 0.00 does not equal the default ZERO of scale 0.
		// Callers that need numeric equality should normalize scales before comparing lines.
		if (this$dmdev == null ? other$dmdev != null : !this$dmdev.equals(other$dmdev)) return false;
		final Object this$decha = this.getDecha();
		final Object other$decha = other.getDecha();
		if (this$decha == null ? other$decha != null : !this$decha.equals(other$decha)) return false;
		final Object this$dechm = this.getDechm();
		final Object other$dechm = other.getDechm();
		if (this$dechm == null ? other$dechm != null : !this$dechm.equals(other$dechm)) return false;
		final Object this$dechj = this.getDechj();
		final Object other$dechj = other.getDechj();
		if (this$dechj == null ? other$dechj != null : !this$dechj.equals(other$dechj)) return false;
		final Object this$dtyprm = this.getDtyprm();
		final Object other$dtyprm = other.getDtyprm();
		if (this$dtyprm == null ? other$dtyprm != null : !this$dtyprm.equals(other$dtyprm)) return false;
		final Object this$dvala = this.getDvala();
		final Object other$dvala = other.getDvala();
		if (this$dvala == null ? other$dvala != null : !this$dvala.equals(other$dvala)) return false;
		final Object this$dvalm = this.getDvalm();
		final Object other$dvalm = other.getDvalm();
		if (this$dvalm == null ? other$dvalm != null : !this$dvalm.equals(other$dvalm)) return false;
		final Object this$dvalj = this.getDvalj();
		final Object other$dvalj = other.getDvalj();
		if (this$dvalj == null ? other$dvalj != null : !this$dvalj.equals(other$dvalj)) return false;
		final Object this$dsta1 = this.getDsta1();
		final Object other$dsta1 = other.getDsta1();
		if (this$dsta1 == null ? other$dsta1 != null : !this$dsta1.equals(other$dsta1)) return false;
		final Object this$dsta2 = this.getDsta2();
		final Object other$dsta2 = other.getDsta2();
		if (this$dsta2 == null ? other$dsta2 != null : !this$dsta2.equals(other$dsta2)) return false;
		final Object this$dtva = this.getDtva();
		final Object other$dtva = other.getDtva();
		if (this$dtva == null ? other$dtva != null : !this$dtva.equals(other$dtva)) return false;
		final Object this$dbord = this.getDbord();
		final Object other$dbord = other.getDbord();
		if (this$dbord == null ? other$dbord != null : !this$dbord.equals(other$dbord)) return false;
		final Object this$dcontr = this.getDcontr();
		final Object other$dcontr = other.getDcontr();
		if (this$dcontr == null ? other$dcontr != null : !this$dcontr.equals(other$dcontr)) return false;
		final Object this$dmat1 = this.getDmat1();
		final Object other$dmat1 = other.getDmat1();
		if (this$dmat1 == null ? other$dmat1 != null : !this$dmat1.equals(other$dmat1)) return false;
		final Object this$dmat2 = this.getDmat2();
		final Object other$dmat2 = other.getDmat2();
		if (this$dmat2 == null ? other$dmat2 != null : !this$dmat2.equals(other$dmat2)) return false;
		final Object this$dmat1b = this.getDmat1b();
		final Object other$dmat1b = other.getDmat1b();
		if (this$dmat1b == null ? other$dmat1b != null : !this$dmat1b.equals(other$dmat1b)) return false;
		final Object this$dmat2b = this.getDmat2b();
		final Object other$dmat2b = other.getDmat2b();
		if (this$dmat2b == null ? other$dmat2b != null : !this$dmat2b.equals(other$dmat2b)) return false;
		final Object this$dvt = this.getDvt();
		final Object other$dvt = other.getDvt();
		if (this$dvt == null ? other$dvt != null : !this$dvt.equals(other$dvt)) return false;
		final Object this$dob = this.getDob();
		final Object other$dob = other.getDob();
		if (this$dob == null ? other$dob != null : !this$dob.equals(other$dob)) return false;
		final Object this$dtx = this.getDtx();
		final Object other$dtx = other.getDtx();
		// The five-decimal column is compared with scale included, so 1.5 and 1.50000 do not
		// match.
		if (this$dtx == null ? other$dtx != null : !this$dtx.equals(other$dtx)) return false;
		final Object this$dlet = this.getDlet();
		final Object other$dlet = other.getDlet();
		if (this$dlet == null ? other$dlet != null : !this$dlet.equals(other$dlet)) return false;
		final Object this$dlit = this.getDlit();
		final Object other$dlit = other.getDlit();
		if (this$dlit == null ? other$dlit != null : !this$dlit.equals(other$dlit)) return false;
		final Object this$dfolio = this.getDfolio();
		final Object other$dfolio = other.getDfolio();
		if (this$dfolio == null ? other$dfolio != null : !this$dfolio.equals(other$dfolio)) return false;
		final Object this$dws = this.getDws();
		final Object other$dws = other.getDws();
		// Compared as text, so the default "OCI" matches only an exact, case-equal "OCI".
		if (this$dws == null ? other$dws != null : !this$dws.equals(other$dws)) return false;
		final Object this$dint = this.getDint();
		final Object other$dint = other.getDint();
		if (this$dint == null ? other$dint != null : !this$dint.equals(other$dint)) return false;
		final Object this$dnolig = this.getDnolig();
		final Object other$dnolig = other.getDnolig();
		if (this$dnolig == null ? other$dnolig != null : !this$dnolig.equals(other$dnolig)) return false;
		final Object this$dreglt = this.getDreglt();
		final Object other$dreglt = other.getDreglt();
		if (this$dreglt == null ? other$dreglt != null : !this$dreglt.equals(other$dreglt)) return false;
		final Object this$daffec = this.getDaffec();
		final Object other$daffec = other.getDaffec();
		if (this$daffec == null ? other$daffec != null : !this$daffec.equals(other$daffec)) return false;
		final Object this$daffe2 = this.getDaffe2();
		final Object other$daffe2 = other.getDaffe2();
		if (this$daffe2 == null ? other$daffe2 != null : !this$daffe2.equals(other$daffe2)) return false;
		final Object this$daffe3 = this.getDaffe3();
		final Object other$daffe3 = other.getDaffe3();
		if (this$daffe3 == null ? other$daffe3 != null : !this$daffe3.equals(other$daffe3)) return false;
		final Object this$dident = this.getDident();
		final Object other$dident = other.getDident();
		if (this$dident == null ? other$dident != null : !this$dident.equals(other$dident)) return false;
		final Object this$dcdev = this.getDcdev();
		final Object other$dcdev = other.getDcdev();
		if (this$dcdev == null ? other$dcdev != null : !this$dcdev.equals(other$dcdev)) return false;
		final Object this$dlbqe = this.getDlbqe();
		final Object other$dlbqe = other.getDlbqe();
		if (this$dlbqe == null ? other$dlbqe != null : !this$dlbqe.equals(other$dlbqe)) return false;
		final Object this$dsta15 = this.getDsta15();
		final Object other$dsta15 = other.getDsta15();
		if (this$dsta15 == null ? other$dsta15 != null : !this$dsta15.equals(other$dsta15)) return false;
		final Object this$datgsa = this.getDatgsa();
		final Object other$datgsa = other.getDatgsa();
		if (this$datgsa == null ? other$datgsa != null : !this$datgsa.equals(other$datgsa)) return false;
		final Object this$datgsm = this.getDatgsm();
		final Object other$datgsm = other.getDatgsm();
		if (this$datgsm == null ? other$datgsm != null : !this$datgsm.equals(other$datgsm)) return false;
		final Object this$datgsj = this.getDatgsj();
		final Object other$datgsj = other.getDatgsj();
		if (this$datgsj == null ? other$datgsj != null : !this$datgsj.equals(other$datgsj)) return false;
		final Object this$drel = this.getDrel();
		final Object other$drel = other.getDrel();
		if (this$drel == null ? other$drel != null : !this$drel.equals(other$drel)) return false;
		final Object this$dnbrel = this.getDnbrel();
		final Object other$dnbrel = other.getDnbrel();
		if (this$dnbrel == null ? other$dnbrel != null : !this$dnbrel.equals(other$dnbrel)) return false;
		final Object this$dtrela = this.getDtrela();
		final Object other$dtrela = other.getDtrela();
		if (this$dtrela == null ? other$dtrela != null : !this$dtrela.equals(other$dtrela)) return false;
		final Object this$dtrelm = this.getDtrelm();
		final Object other$dtrelm = other.getDtrelm();
		if (this$dtrelm == null ? other$dtrelm != null : !this$dtrelm.equals(other$dtrelm)) return false;
		final Object this$dtrelj = this.getDtrelj();
		final Object other$dtrelj = other.getDtrelj();
		if (this$dtrelj == null ? other$dtrelj != null : !this$dtrelj.equals(other$dtrelj)) return false;
		final Object this$dthlet = this.getDthlet();
		final Object other$dthlet = other.getDthlet();
		if (this$dthlet == null ? other$dthlet != null : !this$dthlet.equals(other$dthlet)) return false;
		final Object this$datlet = this.getDatlet();
		final Object other$datlet = other.getDatlet();
		if (this$datlet == null ? other$datlet != null : !this$datlet.equals(other$datlet)) return false;
		final Object this$dsvech = this.getDsvech();
		final Object other$dsvech = other.getDsvech();
		if (this$dsvech == null ? other$dsvech != null : !this$dsvech.equals(other$dsvech)) return false;
		final Object this$dnbech = this.getDnbech();
		final Object other$dnbech = other.getDnbech();
		if (this$dnbech == null ? other$dnbech != null : !this$dnbech.equals(other$dnbech)) return false;
		final Object this$dsvreg = this.getDsvreg();
		final Object other$dsvreg = other.getDsvreg();
		if (this$dsvreg == null ? other$dsvreg != null : !this$dsvreg.equals(other$dsvreg)) return false;
		final Object this$dsvper = this.getDsvper();
		final Object other$dsvper = other.getDsvper();
		if (this$dsvper == null ? other$dsvper != null : !this$dsvper.equals(other$dsvper)) return false;
		final Object this$dsgen = this.getDsgen();
		final Object other$dsgen = other.getDsgen();
		if (this$dsgen == null ? other$dsgen != null : !this$dsgen.equals(other$dsgen)) return false;
		final Object this$dt01 = this.getDt01();
		final Object other$dt01 = other.getDt01();
		// The ten one-character columns are compared one after another. A line differing only in
		// the last of them still runs through every earlier check before returning false.
		if (this$dt01 == null ? other$dt01 != null : !this$dt01.equals(other$dt01)) return false;
		final Object this$dt02 = this.getDt02();
		final Object other$dt02 = other.getDt02();
		if (this$dt02 == null ? other$dt02 != null : !this$dt02.equals(other$dt02)) return false;
		final Object this$dt03 = this.getDt03();
		final Object other$dt03 = other.getDt03();
		if (this$dt03 == null ? other$dt03 != null : !this$dt03.equals(other$dt03)) return false;
		final Object this$dt04 = this.getDt04();
		final Object other$dt04 = other.getDt04();
		if (this$dt04 == null ? other$dt04 != null : !this$dt04.equals(other$dt04)) return false;
		final Object this$dt05 = this.getDt05();
		final Object other$dt05 = other.getDt05();
		if (this$dt05 == null ? other$dt05 != null : !this$dt05.equals(other$dt05)) return false;
		final Object this$dt06 = this.getDt06();
		final Object other$dt06 = other.getDt06();
		if (this$dt06 == null ? other$dt06 != null : !this$dt06.equals(other$dt06)) return false;
		final Object this$dt07 = this.getDt07();
		final Object other$dt07 = other.getDt07();
		if (this$dt07 == null ? other$dt07 != null : !this$dt07.equals(other$dt07)) return false;
		final Object this$dt08 = this.getDt08();
		final Object other$dt08 = other.getDt08();
		if (this$dt08 == null ? other$dt08 != null : !this$dt08.equals(other$dt08)) return false;
		final Object this$dt09 = this.getDt09();
		final Object other$dt09 = other.getDt09();
		if (this$dt09 == null ? other$dt09 != null : !this$dt09.equals(other$dt09)) return false;
		final Object this$dt10 = this.getDt10();
		final Object other$dt10 = other.getDt10();
		if (this$dt10 == null ? other$dt10 != null : !this$dt10.equals(other$dt10)) return false;
		final Object this$dsta20 = this.getDsta20();
		final Object other$dsta20 = other.getDsta20();
		if (this$dsta20 == null ? other$dsta20 != null : !this$dsta20.equals(other$dsta20)) return false;
		final Object this$rsect = this.getRsect();
		final Object other$rsect = other.getRsect();
		// The repeated sets are compared position by position. For example, swapping the values of
		// set 2 and set 3 makes two otherwise identical lines unequal, since no reordering is
		// done.
		if (this$rsect == null ? other$rsect != null : !this$rsect.equals(other$rsect)) return false;
		final Object this$rchap = this.getRchap();
		final Object other$rchap = other.getRchap();
		if (this$rchap == null ? other$rchap != null : !this$rchap.equals(other$rchap)) return false;
		final Object this$rnat = this.getRnat();
		final Object other$rnat = other.getRnat();
		if (this$rnat == null ? other$rnat != null : !this$rnat.equals(other$rnat)) return false;
		final Object this$rsymb = this.getRsymb();
		final Object other$rsymb = other.getRsymb();
		if (this$rsymb == null ? other$rsymb != null : !this$rsymb.equals(other$rsymb)) return false;
		final Object this$rart = this.getRart();
		final Object other$rart = other.getRart();
		if (this$rart == null ? other$rart != null : !this$rart.equals(other$rart)) return false;
		final Object this$aqte = this.getAqte();
		final Object other$aqte = other.getAqte();
		// Scale-sensitive comparison of a five-decimal column: 7 and 7.00000 are not equal here.
		if (this$aqte == null ? other$aqte != null : !this$aqte.equals(other$aqte)) return false;
		final Object this$astd = this.getAstd();
		final Object other$astd = other.getAstd();
		if (this$astd == null ? other$astd != null : !this$astd.equals(other$astd)) return false;
		final Object this$auncot = this.getAuncot();
		final Object other$auncot = other.getAuncot();
		if (this$auncot == null ? other$auncot != null : !this$auncot.equals(other$auncot)) return false;
		final Object this$amat1 = this.getAmat1();
		final Object other$amat1 = other.getAmat1();
		if (this$amat1 == null ? other$amat1 != null : !this$amat1.equals(other$amat1)) return false;
		final Object this$amat2 = this.getAmat2();
		final Object other$amat2 = other.getAmat2();
		if (this$amat2 == null ? other$amat2 != null : !this$amat2.equals(other$amat2)) return false;
		final Object this$athlet = this.getAthlet();
		final Object other$athlet = other.getAthlet();
		if (this$athlet == null ? other$athlet != null : !this$athlet.equals(other$athlet)) return false;
		final Object this$aatlet = this.getAatlet();
		final Object other$aatlet = other.getAatlet();
		if (this$aatlet == null ? other$aatlet != null : !this$aatlet.equals(other$aatlet)) return false;
		final Object this$alet = this.getAlet();
		final Object other$alet = other.getAlet();
		if (this$alet == null ? other$alet != null : !this$alet.equals(other$alet)) return false;
		final Object this$at01 = this.getAt01();
		final Object other$at01 = other.getAt01();
		if (this$at01 == null ? other$at01 != null : !this$at01.equals(other$at01)) return false;
		final Object this$at02 = this.getAt02();
		final Object other$at02 = other.getAt02();
		if (this$at02 == null ? other$at02 != null : !this$at02.equals(other$at02)) return false;
		final Object this$at03 = this.getAt03();
		final Object other$at03 = other.getAt03();
		if (this$at03 == null ? other$at03 != null : !this$at03.equals(other$at03)) return false;
		final Object this$at04 = this.getAt04();
		final Object other$at04 = other.getAt04();
		if (this$at04 == null ? other$at04 != null : !this$at04.equals(other$at04)) return false;
		final Object this$at05 = this.getAt05();
		final Object other$at05 = other.getAt05();
		if (this$at05 == null ? other$at05 != null : !this$at05.equals(other$at05)) return false;
		final Object this$at06 = this.getAt06();
		final Object other$at06 = other.getAt06();
		if (this$at06 == null ? other$at06 != null : !this$at06.equals(other$at06)) return false;
		final Object this$at07 = this.getAt07();
		final Object other$at07 = other.getAt07();
		if (this$at07 == null ? other$at07 != null : !this$at07.equals(other$at07)) return false;
		final Object this$at08 = this.getAt08();
		final Object other$at08 = other.getAt08();
		if (this$at08 == null ? other$at08 != null : !this$at08.equals(other$at08)) return false;
		final Object this$at09 = this.getAt09();
		final Object other$at09 = other.getAt09();
		if (this$at09 == null ? other$at09 != null : !this$at09.equals(other$at09)) return false;
		final Object this$at10 = this.getAt10();
		final Object other$at10 = other.getAt10();
		if (this$at10 == null ? other$at10 != null : !this$at10.equals(other$at10)) return false;
		final Object this$dlib1 = this.getDlib1();
		final Object other$dlib1 = other.getDlib1();
		if (this$dlib1 == null ? other$dlib1 != null : !this$dlib1.equals(other$dlib1)) return false;
		final Object this$dlib2 = this.getDlib2();
		final Object other$dlib2 = other.getDlib2();
		if (this$dlib2 == null ? other$dlib2 != null : !this$dlib2.equals(other$dlib2)) return false;
		final Object this$dlib3 = this.getDlib3();
		final Object other$dlib3 = other.getDlib3();
		if (this$dlib3 == null ? other$dlib3 != null : !this$dlib3.equals(other$dlib3)) return false;
		final Object this$dlib4 = this.getDlib4();
		final Object other$dlib4 = other.getDlib4();
		if (this$dlib4 == null ? other$dlib4 != null : !this$dlib4.equals(other$dlib4)) return false;
		final Object this$dbqe = this.getDbqe();
		final Object other$dbqe = other.getDbqe();
		if (this$dbqe == null ? other$dbqe != null : !this$dbqe.equals(other$dbqe)) return false;
		final Object this$dgui = this.getDgui();
		final Object other$dgui = other.getDgui();
		if (this$dgui == null ? other$dgui != null : !this$dgui.equals(other$dgui)) return false;
		final Object this$dcpte = this.getDcpte();
		final Object other$dcpte = other.getDcpte();
		if (this$dcpte == null ? other$dcpte != null : !this$dcpte.equals(other$dcpte)) return false;
		final Object this$drib = this.getDrib();
		final Object other$drib = other.getDrib();
		if (this$drib == null ? other$drib != null : !this$drib.equals(other$drib)) return false;
		final Object this$drelva = this.getDrelva();
		final Object other$drelva = other.getDrelva();
		if (this$drelva == null ? other$drelva != null : !this$drelva.equals(other$drelva)) return false;
		final Object this$drelvm = this.getDrelvm();
		final Object other$drelvm = other.getDrelvm();
		if (this$drelvm == null ? other$drelvm != null : !this$drelvm.equals(other$drelvm)) return false;
		final Object this$drelvj = this.getDrelvj();
		final Object other$drelvj = other.getDrelvj();
		if (this$drelvj == null ? other$drelvj != null : !this$drelvj.equals(other$drelvj)) return false;
		final Object this$dnrel = this.getDnrel();
		final Object other$dnrel = other.getDnrel();
		if (this$dnrel == null ? other$dnrel != null : !this$dnrel.equals(other$dnrel)) return false;
		final Object this$drbqa = this.getDrbqa();
		final Object other$drbqa = other.getDrbqa();
		if (this$drbqa == null ? other$drbqa != null : !this$drbqa.equals(other$drbqa)) return false;
		final Object this$drbqm = this.getDrbqm();
		final Object other$drbqm = other.getDrbqm();
		if (this$drbqm == null ? other$drbqm != null : !this$drbqm.equals(other$drbqm)) return false;
		final Object this$drbqj = this.getDrbqj();
		final Object other$drbqj = other.getDrbqj();
		if (this$drbqj == null ? other$drbqj != null : !this$drbqj.equals(other$drbqj)) return false;
		final Object this$dnban = this.getDnban();
		final Object other$dnban = other.getDnban();
		if (this$dnban == null ? other$dnban != null : !this$dnban.equals(other$dnban)) return false;
		final Object this$dentre = this.getDentre();
		final Object other$dentre = other.getDentre();
		if (this$dentre == null ? other$dentre != null : !this$dentre.equals(other$dentre)) return false;
		final Object this$dreft = this.getDreft();
		final Object other$dreft = other.getDreft();
		if (this$dreft == null ? other$dreft != null : !this$dreft.equals(other$dreft)) return false;
		final Object this$dcode = this.getDcode();
		final Object other$dcode = other.getDcode();
		if (this$dcode == null ? other$dcode != null : !this$dcode.equals(other$dcode)) return false;
		final Object this$drce = this.getDrce();
		final Object other$drce = other.getDrce();
		if (this$drce == null ? other$drce != null : !this$drce.equals(other$drce)) return false;
		final Object this$der = this.getDer();
		final Object other$der = other.getDer();
		// The two-hundred-character text is compared in full, character by character, only after
		// every earlier column has matched.
		if (this$der == null ? other$der != null : !this$der.equals(other$der)) return false;
		final Object this$derptf = this.getDerptf();
		final Object other$derptf = other.getDerptf();
		if (this$derptf == null ? other$derptf != null : !this$derptf.equals(other$derptf)) return false;
		final Object this$rdebmj = this.getRdebmj();
		final Object other$rdebmj = other.getRdebmj();
		if (this$rdebmj == null ? other$rdebmj != null : !this$rdebmj.equals(other$rdebmj)) return false;
		final Object this$rfinmj = this.getRfinmj();
		final Object other$rfinmj = other.getRfinmj();
		if (this$rfinmj == null ? other$rfinmj != null : !this$rfinmj.equals(other$rfinmj)) return false;
		final Object this$rsect2 = this.getRsect2();
		final Object other$rsect2 = other.getRsect2();
		if (this$rsect2 == null ? other$rsect2 != null : !this$rsect2.equals(other$rsect2)) return false;
		final Object this$rchap2 = this.getRchap2();
		final Object other$rchap2 = other.getRchap2();
		if (this$rchap2 == null ? other$rchap2 != null : !this$rchap2.equals(other$rchap2)) return false;
		final Object this$rnat2 = this.getRnat2();
		final Object other$rnat2 = other.getRnat2();
		if (this$rnat2 == null ? other$rnat2 != null : !this$rnat2.equals(other$rnat2)) return false;
		final Object this$rsect3 = this.getRsect3();
		final Object other$rsect3 = other.getRsect3();
		if (this$rsect3 == null ? other$rsect3 != null : !this$rsect3.equals(other$rsect3)) return false;
		final Object this$rchap3 = this.getRchap3();
		final Object other$rchap3 = other.getRchap3();
		if (this$rchap3 == null ? other$rchap3 != null : !this$rchap3.equals(other$rchap3)) return false;
		final Object this$rnat3 = this.getRnat3();
		final Object other$rnat3 = other.getRnat3();
		if (this$rnat3 == null ? other$rnat3 != null : !this$rnat3.equals(other$rnat3)) return false;
		final Object this$rsect4 = this.getRsect4();
		final Object other$rsect4 = other.getRsect4();
		if (this$rsect4 == null ? other$rsect4 != null : !this$rsect4.equals(other$rsect4)) return false;
		final Object this$rchap4 = this.getRchap4();
		final Object other$rchap4 = other.getRchap4();
		if (this$rchap4 == null ? other$rchap4 != null : !this$rchap4.equals(other$rchap4)) return false;
		final Object this$rnat4 = this.getRnat4();
		final Object other$rnat4 = other.getRnat4();
		if (this$rnat4 == null ? other$rnat4 != null : !this$rnat4.equals(other$rnat4)) return false;
		final Object this$rsect5 = this.getRsect5();
		final Object other$rsect5 = other.getRsect5();
		if (this$rsect5 == null ? other$rsect5 != null : !this$rsect5.equals(other$rsect5)) return false;
		final Object this$rchap5 = this.getRchap5();
		final Object other$rchap5 = other.getRchap5();
		if (this$rchap5 == null ? other$rchap5 != null : !this$rchap5.equals(other$rchap5)) return false;
		final Object this$rnat5 = this.getRnat5();
		final Object other$rnat5 = other.getRnat5();
		if (this$rnat5 == null ? other$rnat5 != null : !this$rnat5.equals(other$rnat5)) return false;
		final Object this$rsect6 = this.getRsect6();
		final Object other$rsect6 = other.getRsect6();
		if (this$rsect6 == null ? other$rsect6 != null : !this$rsect6.equals(other$rsect6)) return false;
		final Object this$rchap6 = this.getRchap6();
		final Object other$rchap6 = other.getRchap6();
		if (this$rchap6 == null ? other$rchap6 != null : !this$rchap6.equals(other$rchap6)) return false;
		final Object this$rnat6 = this.getRnat6();
		final Object other$rnat6 = other.getRnat6();
		if (this$rnat6 == null ? other$rnat6 != null : !this$rnat6.equals(other$rnat6)) return false;
		final Object this$rsect7 = this.getRsect7();
		final Object other$rsect7 = other.getRsect7();
		if (this$rsect7 == null ? other$rsect7 != null : !this$rsect7.equals(other$rsect7)) return false;
		final Object this$rchap7 = this.getRchap7();
		final Object other$rchap7 = other.getRchap7();
		if (this$rchap7 == null ? other$rchap7 != null : !this$rchap7.equals(other$rchap7)) return false;
		final Object this$rnat7 = this.getRnat7();
		final Object other$rnat7 = other.getRnat7();
		if (this$rnat7 == null ? other$rnat7 != null : !this$rnat7.equals(other$rnat7)) return false;
		final Object this$rsect8 = this.getRsect8();
		final Object other$rsect8 = other.getRsect8();
		if (this$rsect8 == null ? other$rsect8 != null : !this$rsect8.equals(other$rsect8)) return false;
		final Object this$rchap8 = this.getRchap8();
		final Object other$rchap8 = other.getRchap8();
		if (this$rchap8 == null ? other$rchap8 != null : !this$rchap8.equals(other$rchap8)) return false;
		final Object this$rnat8 = this.getRnat8();
		final Object other$rnat8 = other.getRnat8();
		if (this$rnat8 == null ? other$rnat8 != null : !this$rnat8.equals(other$rnat8)) return false;
		final Object this$rsect9 = this.getRsect9();
		final Object other$rsect9 = other.getRsect9();
		if (this$rsect9 == null ? other$rsect9 != null : !this$rsect9.equals(other$rsect9)) return false;
		final Object this$rchap9 = this.getRchap9();
		final Object other$rchap9 = other.getRchap9();
		if (this$rchap9 == null ? other$rchap9 != null : !this$rchap9.equals(other$rchap9)) return false;
		final Object this$rnat9 = this.getRnat9();
		final Object other$rnat9 = other.getRnat9();
		if (this$rnat9 == null ? other$rnat9 != null : !this$rnat9.equals(other$rnat9)) return false;
		final Object this$ligana = this.getLigana();
		final Object other$ligana = other.getLigana();
		if (this$ligana == null ? other$ligana != null : !this$ligana.equals(other$ligana)) return false;
		final Object this$asta36 = this.getAsta36();
		final Object other$asta36 = other.getAsta36();
		if (this$asta36 == null ? other$asta36 != null : !this$asta36.equals(other$asta36)) return false;
		final Object this$ders = this.getDers();
		final Object other$ders = other.getDers();
		if (this$ders == null ? other$ders != null : !this$ders.equals(other$ders)) return false;
		// Reached only when every pair of values matched. Any state inherited from AuditableEntity
		// was never consulted, so two lines with different inherited values but the same columns
		// here are equal.
		return true;
	}

	/**
	 * Returns true for any ComptaLine, including subclasses that do not override it. A subclass
	 * adding its own fields to equals should override this to require its own type, so that the
	 * check in equals rejects plain ComptaLine instances.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof ComptaLine;
	}

	@Override
	public int hashCode() {
		// Each step multiplies the running result by 59 and adds the next field's hash, and a null
		// field adds 43. Weighting by position means the same values in different fields give
		// different hashes.
		final int PRIME = 59;
		// Worked start for a fresh line: rtype "C" hashes to 67, so the first step gives 1 × 59 +
		// 67 = 126.
		int result = 1;
		final Object $rtype = this.getRtype();
		result = result * PRIME + ($rtype == null ? 43 : $rtype.hashCode());
		final Object $rste = this.getRste();
		// BigDecimal's hash mixes in its scale. For the default 50 (unscaled 50, scale 0) it is 31
		// × 50 + 0 = 1550, so this step gives 126 × 59 + 1550 = 8984, and 50.0 would hash
		// differently, consistent with equals.
		result = result * PRIME + ($rste == null ? 43 : $rste.hashCode());
		final Object $retab = this.getRetab();
		// The empty string hashes to 0, so for a fresh line this step is 8984 × 59 + 0 = 530056;
		// ZERO also hashes to 0, giving 31273304 at the next step.
		result = result * PRIME + ($retab == null ? 43 : $retab.hashCode());
		final Object $rgen = this.getRgen();
		result = result * PRIME + ($rgen == null ? 43 : $rgen.hashCode());
		final Object $raux = this.getRaux();
		result = result * PRIME + ($raux == null ? 43 : $raux.hashCode());
		final Object $rex = this.getRex();
		// By this step a fresh line's result already exceeds int range (1845124936 × 59). The
		// multiplication wraps around silently, which is expected, and the value is still
		// deterministic.
		result = result * PRIME + ($rex == null ? 43 : $rex.hashCode());
		final Object $rperio = this.getRperio();
		result = result * PRIME + ($rperio == null ? 43 : $rperio.hashCode());
		final Object $rperig = this.getRperig();
		result = result * PRIME + ($rperig == null ? 43 : $rperig.hashCode());
		final Object $rperia = this.getRperia();
		result = result * PRIME + ($rperia == null ? 43 : $rperia.hashCode());
		final Object $ranp = this.getRanp();
		result = result * PRIME + ($ranp == null ? 43 : $ranp.hashCode());
		final Object $rmoisp = this.getRmoisp();
		result = result * PRIME + ($rmoisp == null ? 43 : $rmoisp.hashCode());
		final Object $rjourp = this.getRjourp();
		result = result * PRIME + ($rjourp == null ? 43 : $rjourp.hashCode());
		final Object $rce = this.getRce();
		result = result * PRIME + ($rce == null ? 43 : $rce.hashCode());
		final Object $dex = this.getDex();
		result = result * PRIME + ($dex == null ? 43 : $dex.hashCode());
		final Object $ddatoa = this.getDdatoa();
		result = result * PRIME + ($ddatoa == null ? 43 : $ddatoa.hashCode());
		final Object $ddatom = this.getDdatom();
		result = result * PRIME + ($ddatom == null ? 43 : $ddatom.hashCode());
		final Object $ddatoj = this.getDdatoj();
		result = result * PRIME + ($ddatoj == null ? 43 : $ddatoj.hashCode());
		final Object $dchron = this.getDchron();
		result = result * PRIME + ($dchron == null ? 43 : $dchron.hashCode());
		final Object $djal = this.getDjal();
		result = result * PRIME + ($djal == null ? 43 : $djal.hashCode());
		final Object $dpiece = this.getDpiece();
		result = result * PRIME + ($dpiece == null ? 43 : $dpiece.hashCode());
		final Object $dtyppi = this.getDtyppi();
		result = result * PRIME + ($dtyppi == null ? 43 : $dtyppi.hashCode());
		final Object $dlib = this.getDlib();
		result = result * PRIME + ($dlib == null ? 43 : $dlib.hashCode());
		final Object $dmont = this.getDmont();
		result = result * PRIME + ($dmont == null ? 43 : $dmont.hashCode());
		final Object $dcoef = this.getDcoef();
		result = result * PRIME + ($dcoef == null ? 43 : $dcoef.hashCode());
		final Object $dmdev = this.getDmdev();
		result = result * PRIME + ($dmdev == null ? 43 : $dmdev.hashCode());
		final Object $decha = this.getDecha();
		result = result * PRIME + ($decha == null ? 43 : $decha.hashCode());
		final Object $dechm = this.getDechm();
		result = result * PRIME + ($dechm == null ? 43 : $dechm.hashCode());
		final Object $dechj = this.getDechj();
		result = result * PRIME + ($dechj == null ? 43 : $dechj.hashCode());
		final Object $dtyprm = this.getDtyprm();
		result = result * PRIME + ($dtyprm == null ? 43 : $dtyprm.hashCode());
		final Object $dvala = this.getDvala();
		result = result * PRIME + ($dvala == null ? 43 : $dvala.hashCode());
		final Object $dvalm = this.getDvalm();
		result = result * PRIME + ($dvalm == null ? 43 : $dvalm.hashCode());
		final Object $dvalj = this.getDvalj();
		result = result * PRIME + ($dvalj == null ? 43 : $dvalj.hashCode());
		final Object $dsta1 = this.getDsta1();
		result = result * PRIME + ($dsta1 == null ? 43 : $dsta1.hashCode());
		final Object $dsta2 = this.getDsta2();
		result = result * PRIME + ($dsta2 == null ? 43 : $dsta2.hashCode());
		final Object $dtva = this.getDtva();
		result = result * PRIME + ($dtva == null ? 43 : $dtva.hashCode());
		final Object $dbord = this.getDbord();
		result = result * PRIME + ($dbord == null ? 43 : $dbord.hashCode());
		final Object $dcontr = this.getDcontr();
		result = result * PRIME + ($dcontr == null ? 43 : $dcontr.hashCode());
		final Object $dmat1 = this.getDmat1();
		result = result * PRIME + ($dmat1 == null ? 43 : $dmat1.hashCode());
		final Object $dmat2 = this.getDmat2();
		result = result * PRIME + ($dmat2 == null ? 43 : $dmat2.hashCode());
		final Object $dmat1b = this.getDmat1b();
		result = result * PRIME + ($dmat1b == null ? 43 : $dmat1b.hashCode());
		final Object $dmat2b = this.getDmat2b();
		result = result * PRIME + ($dmat2b == null ? 43 : $dmat2b.hashCode());
		final Object $dvt = this.getDvt();
		result = result * PRIME + ($dvt == null ? 43 : $dvt.hashCode());
		final Object $dob = this.getDob();
		result = result * PRIME + ($dob == null ? 43 : $dob.hashCode());
		final Object $dtx = this.getDtx();
		result = result * PRIME + ($dtx == null ? 43 : $dtx.hashCode());
		final Object $dlet = this.getDlet();
		result = result * PRIME + ($dlet == null ? 43 : $dlet.hashCode());
		final Object $dlit = this.getDlit();
		result = result * PRIME + ($dlit == null ? 43 : $dlit.hashCode());
		final Object $dfolio = this.getDfolio();
		result = result * PRIME + ($dfolio == null ? 43 : $dfolio.hashCode());
		final Object $dws = this.getDws();
		// The "OCI" default contributes the String hash of that text. Replacing it with null
		// contributes 43 instead, matching the null rule in equals.
		result = result * PRIME + ($dws == null ? 43 : $dws.hashCode());
		final Object $dint = this.getDint();
		result = result * PRIME + ($dint == null ? 43 : $dint.hashCode());
		final Object $dnolig = this.getDnolig();
		result = result * PRIME + ($dnolig == null ? 43 : $dnolig.hashCode());
		final Object $dreglt = this.getDreglt();
		result = result * PRIME + ($dreglt == null ? 43 : $dreglt.hashCode());
		final Object $daffec = this.getDaffec();
		result = result * PRIME + ($daffec == null ? 43 : $daffec.hashCode());
		final Object $daffe2 = this.getDaffe2();
		result = result * PRIME + ($daffe2 == null ? 43 : $daffe2.hashCode());
		final Object $daffe3 = this.getDaffe3();
		result = result * PRIME + ($daffe3 == null ? 43 : $daffe3.hashCode());
		final Object $dident = this.getDident();
		result = result * PRIME + ($dident == null ? 43 : $dident.hashCode());
		final Object $dcdev = this.getDcdev();
		result = result * PRIME + ($dcdev == null ? 43 : $dcdev.hashCode());
		final Object $dlbqe = this.getDlbqe();
		result = result * PRIME + ($dlbqe == null ? 43 : $dlbqe.hashCode());
		final Object $dsta15 = this.getDsta15();
		result = result * PRIME + ($dsta15 == null ? 43 : $dsta15.hashCode());
		final Object $datgsa = this.getDatgsa();
		result = result * PRIME + ($datgsa == null ? 43 : $datgsa.hashCode());
		final Object $datgsm = this.getDatgsm();
		result = result * PRIME + ($datgsm == null ? 43 : $datgsm.hashCode());
		final Object $datgsj = this.getDatgsj();
		result = result * PRIME + ($datgsj == null ? 43 : $datgsj.hashCode());
		final Object $drel = this.getDrel();
		result = result * PRIME + ($drel == null ? 43 : $drel.hashCode());
		final Object $dnbrel = this.getDnbrel();
		result = result * PRIME + ($dnbrel == null ? 43 : $dnbrel.hashCode());
		final Object $dtrela = this.getDtrela();
		result = result * PRIME + ($dtrela == null ? 43 : $dtrela.hashCode());
		final Object $dtrelm = this.getDtrelm();
		result = result * PRIME + ($dtrelm == null ? 43 : $dtrelm.hashCode());
		final Object $dtrelj = this.getDtrelj();
		result = result * PRIME + ($dtrelj == null ? 43 : $dtrelj.hashCode());
		final Object $dthlet = this.getDthlet();
		result = result * PRIME + ($dthlet == null ? 43 : $dthlet.hashCode());
		final Object $datlet = this.getDatlet();
		result = result * PRIME + ($datlet == null ? 43 : $datlet.hashCode());
		final Object $dsvech = this.getDsvech();
		result = result * PRIME + ($dsvech == null ? 43 : $dsvech.hashCode());
		final Object $dnbech = this.getDnbech();
		result = result * PRIME + ($dnbech == null ? 43 : $dnbech.hashCode());
		final Object $dsvreg = this.getDsvreg();
		result = result * PRIME + ($dsvreg == null ? 43 : $dsvreg.hashCode());
		final Object $dsvper = this.getDsvper();
		result = result * PRIME + ($dsvper == null ? 43 : $dsvper.hashCode());
		final Object $dsgen = this.getDsgen();
		result = result * PRIME + ($dsgen == null ? 43 : $dsgen.hashCode());
		final Object $dt01 = this.getDt01();
		result = result * PRIME + ($dt01 == null ? 43 : $dt01.hashCode());
		final Object $dt02 = this.getDt02();
		result = result * PRIME + ($dt02 == null ? 43 : $dt02.hashCode());
		final Object $dt03 = this.getDt03();
		result = result * PRIME + ($dt03 == null ? 43 : $dt03.hashCode());
		final Object $dt04 = this.getDt04();
		result = result * PRIME + ($dt04 == null ? 43 : $dt04.hashCode());
		final Object $dt05 = this.getDt05();
		result = result * PRIME + ($dt05 == null ? 43 : $dt05.hashCode());
		final Object $dt06 = this.getDt06();
		result = result * PRIME + ($dt06 == null ? 43 : $dt06.hashCode());
		final Object $dt07 = this.getDt07();
		result = result * PRIME + ($dt07 == null ? 43 : $dt07.hashCode());
		final Object $dt08 = this.getDt08();
		result = result * PRIME + ($dt08 == null ? 43 : $dt08.hashCode());
		final Object $dt09 = this.getDt09();
		result = result * PRIME + ($dt09 == null ? 43 : $dt09.hashCode());
		final Object $dt10 = this.getDt10();
		result = result * PRIME + ($dt10 == null ? 43 : $dt10.hashCode());
		final Object $dsta20 = this.getDsta20();
		result = result * PRIME + ($dsta20 == null ? 43 : $dsta20.hashCode());
		final Object $rsect = this.getRsect();
		result = result * PRIME + ($rsect == null ? 43 : $rsect.hashCode());
		final Object $rchap = this.getRchap();
		result = result * PRIME + ($rchap == null ? 43 : $rchap.hashCode());
		final Object $rnat = this.getRnat();
		result = result * PRIME + ($rnat == null ? 43 : $rnat.hashCode());
		final Object $rsymb = this.getRsymb();
		result = result * PRIME + ($rsymb == null ? 43 : $rsymb.hashCode());
		final Object $rart = this.getRart();
		result = result * PRIME + ($rart == null ? 43 : $rart.hashCode());
		final Object $aqte = this.getAqte();
		// Scale counts here too, so lines differing only by 2 versus 2.00000 in this column
		// usually hash differently, just as they compare unequal.
		result = result * PRIME + ($aqte == null ? 43 : $aqte.hashCode());
		final Object $astd = this.getAstd();
		result = result * PRIME + ($astd == null ? 43 : $astd.hashCode());
		final Object $auncot = this.getAuncot();
		result = result * PRIME + ($auncot == null ? 43 : $auncot.hashCode());
		final Object $amat1 = this.getAmat1();
		result = result * PRIME + ($amat1 == null ? 43 : $amat1.hashCode());
		final Object $amat2 = this.getAmat2();
		result = result * PRIME + ($amat2 == null ? 43 : $amat2.hashCode());
		final Object $athlet = this.getAthlet();
		result = result * PRIME + ($athlet == null ? 43 : $athlet.hashCode());
		final Object $aatlet = this.getAatlet();
		result = result * PRIME + ($aatlet == null ? 43 : $aatlet.hashCode());
		final Object $alet = this.getAlet();
		result = result * PRIME + ($alet == null ? 43 : $alet.hashCode());
		final Object $at01 = this.getAt01();
		result = result * PRIME + ($at01 == null ? 43 : $at01.hashCode());
		final Object $at02 = this.getAt02();
		result = result * PRIME + ($at02 == null ? 43 : $at02.hashCode());
		final Object $at03 = this.getAt03();
		result = result * PRIME + ($at03 == null ? 43 : $at03.hashCode());
		final Object $at04 = this.getAt04();
		result = result * PRIME + ($at04 == null ? 43 : $at04.hashCode());
		final Object $at05 = this.getAt05();
		result = result * PRIME + ($at05 == null ? 43 : $at05.hashCode());
		final Object $at06 = this.getAt06();
		result = result * PRIME + ($at06 == null ? 43 : $at06.hashCode());
		final Object $at07 = this.getAt07();
		result = result * PRIME + ($at07 == null ? 43 : $at07.hashCode());
		final Object $at08 = this.getAt08();
		result = result * PRIME + ($at08 == null ? 43 : $at08.hashCode());
		final Object $at09 = this.getAt09();
		result = result * PRIME + ($at09 == null ? 43 : $at09.hashCode());
		final Object $at10 = this.getAt10();
		result = result * PRIME + ($at10 == null ? 43 : $at10.hashCode());
		final Object $dlib1 = this.getDlib1();
		result = result * PRIME + ($dlib1 == null ? 43 : $dlib1.hashCode());
		final Object $dlib2 = this.getDlib2();
		result = result * PRIME + ($dlib2 == null ? 43 : $dlib2.hashCode());
		final Object $dlib3 = this.getDlib3();
		result = result * PRIME + ($dlib3 == null ? 43 : $dlib3.hashCode());
		final Object $dlib4 = this.getDlib4();
		result = result * PRIME + ($dlib4 == null ? 43 : $dlib4.hashCode());
		final Object $dbqe = this.getDbqe();
		result = result * PRIME + ($dbqe == null ? 43 : $dbqe.hashCode());
		final Object $dgui = this.getDgui();
		result = result * PRIME + ($dgui == null ? 43 : $dgui.hashCode());
		final Object $dcpte = this.getDcpte();
		result = result * PRIME + ($dcpte == null ? 43 : $dcpte.hashCode());
		final Object $drib = this.getDrib();
		result = result * PRIME + ($drib == null ? 43 : $drib.hashCode());
		final Object $drelva = this.getDrelva();
		result = result * PRIME + ($drelva == null ? 43 : $drelva.hashCode());
		final Object $drelvm = this.getDrelvm();
		result = result * PRIME + ($drelvm == null ? 43 : $drelvm.hashCode());
		final Object $drelvj = this.getDrelvj();
		result = result * PRIME + ($drelvj == null ? 43 : $drelvj.hashCode());
		final Object $dnrel = this.getDnrel();
		result = result * PRIME + ($dnrel == null ? 43 : $dnrel.hashCode());
		final Object $drbqa = this.getDrbqa();
		result = result * PRIME + ($drbqa == null ? 43 : $drbqa.hashCode());
		final Object $drbqm = this.getDrbqm();
		result = result * PRIME + ($drbqm == null ? 43 : $drbqm.hashCode());
		final Object $drbqj = this.getDrbqj();
		result = result * PRIME + ($drbqj == null ? 43 : $drbqj.hashCode());
		final Object $dnban = this.getDnban();
		result = result * PRIME + ($dnban == null ? 43 : $dnban.hashCode());
		final Object $dentre = this.getDentre();
		result = result * PRIME + ($dentre == null ? 43 : $dentre.hashCode());
		final Object $dreft = this.getDreft();
		result = result * PRIME + ($dreft == null ? 43 : $dreft.hashCode());
		final Object $dcode = this.getDcode();
		result = result * PRIME + ($dcode == null ? 43 : $dcode.hashCode());
		final Object $drce = this.getDrce();
		result = result * PRIME + ($drce == null ? 43 : $drce.hashCode());
		final Object $der = this.getDer();
		result = result * PRIME + ($der == null ? 43 : $der.hashCode());
		final Object $derptf = this.getDerptf();
		result = result * PRIME + ($derptf == null ? 43 : $derptf.hashCode());
		final Object $rdebmj = this.getRdebmj();
		result = result * PRIME + ($rdebmj == null ? 43 : $rdebmj.hashCode());
		final Object $rfinmj = this.getRfinmj();
		result = result * PRIME + ($rfinmj == null ? 43 : $rfinmj.hashCode());
		final Object $rsect2 = this.getRsect2();
		// The repeated sets each contribute at their own position, so moving values between sets
		// changes the hash, in line with equals treating them as unequal.
		result = result * PRIME + ($rsect2 == null ? 43 : $rsect2.hashCode());
		final Object $rchap2 = this.getRchap2();
		result = result * PRIME + ($rchap2 == null ? 43 : $rchap2.hashCode());
		final Object $rnat2 = this.getRnat2();
		result = result * PRIME + ($rnat2 == null ? 43 : $rnat2.hashCode());
		final Object $rsect3 = this.getRsect3();
		result = result * PRIME + ($rsect3 == null ? 43 : $rsect3.hashCode());
		final Object $rchap3 = this.getRchap3();
		result = result * PRIME + ($rchap3 == null ? 43 : $rchap3.hashCode());
		final Object $rnat3 = this.getRnat3();
		result = result * PRIME + ($rnat3 == null ? 43 : $rnat3.hashCode());
		final Object $rsect4 = this.getRsect4();
		result = result * PRIME + ($rsect4 == null ? 43 : $rsect4.hashCode());
		final Object $rchap4 = this.getRchap4();
		result = result * PRIME + ($rchap4 == null ? 43 : $rchap4.hashCode());
		final Object $rnat4 = this.getRnat4();
		result = result * PRIME + ($rnat4 == null ? 43 : $rnat4.hashCode());
		final Object $rsect5 = this.getRsect5();
		result = result * PRIME + ($rsect5 == null ? 43 : $rsect5.hashCode());
		final Object $rchap5 = this.getRchap5();
		result = result * PRIME + ($rchap5 == null ? 43 : $rchap5.hashCode());
		final Object $rnat5 = this.getRnat5();
		result = result * PRIME + ($rnat5 == null ? 43 : $rnat5.hashCode());
		final Object $rsect6 = this.getRsect6();
		result = result * PRIME + ($rsect6 == null ? 43 : $rsect6.hashCode());
		final Object $rchap6 = this.getRchap6();
		result = result * PRIME + ($rchap6 == null ? 43 : $rchap6.hashCode());
		final Object $rnat6 = this.getRnat6();
		result = result * PRIME + ($rnat6 == null ? 43 : $rnat6.hashCode());
		final Object $rsect7 = this.getRsect7();
		result = result * PRIME + ($rsect7 == null ? 43 : $rsect7.hashCode());
		final Object $rchap7 = this.getRchap7();
		result = result * PRIME + ($rchap7 == null ? 43 : $rchap7.hashCode());
		final Object $rnat7 = this.getRnat7();
		result = result * PRIME + ($rnat7 == null ? 43 : $rnat7.hashCode());
		final Object $rsect8 = this.getRsect8();
		result = result * PRIME + ($rsect8 == null ? 43 : $rsect8.hashCode());
		final Object $rchap8 = this.getRchap8();
		result = result * PRIME + ($rchap8 == null ? 43 : $rchap8.hashCode());
		final Object $rnat8 = this.getRnat8();
		result = result * PRIME + ($rnat8 == null ? 43 : $rnat8.hashCode());
		final Object $rsect9 = this.getRsect9();
		result = result * PRIME + ($rsect9 == null ? 43 : $rsect9.hashCode());
		final Object $rchap9 = this.getRchap9();
		result = result * PRIME + ($rchap9 == null ? 43 : $rchap9.hashCode());
		final Object $rnat9 = this.getRnat9();
		result = result * PRIME + ($rnat9 == null ? 43 : $rnat9.hashCode());
		final Object $ligana = this.getLigana();
		result = result * PRIME + ($ligana == null ? 43 : $ligana.hashCode());
		final Object $asta36 = this.getAsta36();
		result = result * PRIME + ($asta36 == null ? 43 : $asta36.hashCode());
		final Object $ders = this.getDers();
		result = result * PRIME + ($ders == null ? 43 : $ders.hashCode());
		// The result depends on every mutable field. An instance stored in a HashSet or used as a
		// HashMap key must not be changed through a setter while stored, or lookups will miss it.
		return result;
	}

	/**
	 * No-argument constructor that JPA needs to create instances. Every field keeps its
	 * initializer value: "C", 50, "6" and "OCI" where given, and "" or ZERO elsewhere.
	 */
	public ComptaLine() {
	}

	/**
	 * Parameters follow field declaration order exactly. Many neighbouring parameters share a
	 * type, so passing two Strings or two BigDecimals in swapped positions still compiles and
	 * silently stores each in the wrong field.
	 */
	public ComptaLine(String rtype, BigDecimal rste, String retab, BigDecimal rgen, String raux, BigDecimal rex, BigDecimal rperio, BigDecimal rperig, BigDecimal rperia, BigDecimal ranp, BigDecimal rmoisp, BigDecimal rjourp, String rce, BigDecimal dex, BigDecimal ddatoa, BigDecimal ddatom, BigDecimal ddatoj, BigDecimal dchron, String djal, String dpiece, String dtyppi, String dlib, BigDecimal dmont, BigDecimal dcoef, BigDecimal dmdev, BigDecimal decha, BigDecimal dechm,
			BigDecimal dechj, String dtyprm, BigDecimal dvala, BigDecimal dvalm, BigDecimal dvalj, String dsta1, String dsta2, String dtva, BigDecimal dbord, BigDecimal dcontr, BigDecimal dmat1, String dmat2, BigDecimal dmat1b, String dmat2b, String dvt, String dob, BigDecimal dtx, BigDecimal dlet, String dlit, String dfolio, String dws, BigDecimal dint, BigDecimal dnolig, String dreglt, String daffec, String daffe2, String daffe3,
			String dident, String dcdev, BigDecimal dlbqe, String dsta15, BigDecimal datgsa, BigDecimal datgsm, BigDecimal datgsj, String drel, BigDecimal dnbrel, BigDecimal dtrela, BigDecimal dtrelm, BigDecimal dtrelj, BigDecimal dthlet, BigDecimal datlet, BigDecimal dsvech, BigDecimal dnbech, String dsvreg, BigDecimal dsvper, String dsgen, String dt01, String dt02, String dt03, String dt04, String dt05, String dt06, String dt07, String dt08,
			String dt09, String dt10, String dsta20, String rsect, String rchap, BigDecimal rnat, String rsymb, String rart, BigDecimal aqte, BigDecimal astd, String auncot, BigDecimal amat1, String amat2, BigDecimal athlet, BigDecimal aatlet, BigDecimal alet, String at01, String at02, String at03, String at04, String at05, String at06, String at07, String at08, String at09, String at10,
			String dlib1, String dlib2, String dlib3, String dlib4, BigDecimal dbqe, BigDecimal dgui, String dcpte, BigDecimal drib, BigDecimal drelva, BigDecimal drelvm, BigDecimal drelvj, BigDecimal dnrel, BigDecimal drbqa, BigDecimal drbqm, BigDecimal drbqj, BigDecimal dnban, String dentre, String dreft, String dcode, String drce, String der, String derptf, BigDecimal rdebmj, BigDecimal rfinmj,
			String rsect2, String rchap2, BigDecimal rnat2, String rsect3, String rchap3, BigDecimal rnat3, String rsect4, String rchap4, BigDecimal rnat4, String rsect5, String rchap5, BigDecimal rnat5, String rsect6, String rchap6, BigDecimal rnat6, String rsect7, String rchap7, BigDecimal rnat7, String rsect8, String rchap8, BigDecimal rnat8, String rsect9, String rchap9, BigDecimal rnat9, BigDecimal ligana,
			String asta36, String ders) {
		// Field initializers run before this body, so each assignment here replaces the default.
		// Passing null stores null, unlike the no-argument constructor, which never leaves a field
		// null.
		this.rtype = rtype;
		// Replaces the default 50 with the caller's value, scale included; passing 50.0 here
		// yields a line unequal to one built with the no-argument constructor.
		this.rste = rste;
		this.retab = retab;
		this.rgen = rgen;
		this.raux = raux;
		this.rex = rex;
		this.rperio = rperio;
		this.rperig = rperig;
		this.rperia = rperia;
		this.ranp = ranp;
		this.rmoisp = rmoisp;
		this.rjourp = rjourp;
		// Overwrites the "6" default with whatever text is passed, including null.
		this.rce = rce;
		this.dex = dex;
		this.ddatoa = ddatoa;
		this.ddatom = ddatom;
		this.ddatoj = ddatoj;
		this.dchron = dchron;
		this.djal = djal;
		this.dpiece = dpiece;
		this.dtyppi = dtyppi;
		this.dlib = dlib;
		// Assigned without range checking, so a value beyond fifteen digits is accepted here as
		// well.
		this.dmont = dmont;
		this.dcoef = dcoef;
		this.dmdev = dmdev;
		this.decha = decha;
		this.dechm = dechm;
		this.dechj = dechj;
		this.dtyprm = dtyprm;
		this.dvala = dvala;
		this.dvalm = dvalm;
		this.dvalj = dvalj;
		this.dsta1 = dsta1;
		this.dsta2 = dsta2;
		this.dtva = dtva;
		this.dbord = dbord;
		this.dcontr = dcontr;
		this.dmat1 = dmat1;
		this.dmat2 = dmat2;
		this.dmat1b = dmat1b;
		this.dmat2b = dmat2b;
		this.dvt = dvt;
		this.dob = dob;
		this.dtx = dtx;
		this.dlet = dlet;
		this.dlit = dlit;
		this.dfolio = dfolio;
		// The "OCI" default is lost unless the caller passes that same text again.
		this.dws = dws;
		this.dint = dint;
		this.dnolig = dnolig;
		this.dreglt = dreglt;
		this.daffec = daffec;
		this.daffe2 = daffe2;
		this.daffe3 = daffe3;
		// Like dws, the "OCI" default survives only if the caller repeats it; the two parameters
		// are independent.
		this.dident = dident;
		this.dcdev = dcdev;
		this.dlbqe = dlbqe;
		this.dsta15 = dsta15;
		this.datgsa = datgsa;
		this.datgsm = datgsm;
		this.datgsj = datgsj;
		this.drel = drel;
		this.dnbrel = dnbrel;
		this.dtrela = dtrela;
		this.dtrelm = dtrelm;
		this.dtrelj = dtrelj;
		this.dthlet = dthlet;
		this.datlet = datlet;
		this.dsvech = dsvech;
		this.dnbech = dnbech;
		this.dsvreg = dsvreg;
		this.dsvper = dsvper;
		this.dsgen = dsgen;
		// The ten one-character values are assigned in order dt01 to dt10, matching their
		// parameter positions.
		this.dt01 = dt01;
		this.dt02 = dt02;
		this.dt03 = dt03;
		this.dt04 = dt04;
		this.dt05 = dt05;
		this.dt06 = dt06;
		this.dt07 = dt07;
		this.dt08 = dt08;
		this.dt09 = dt09;
		this.dt10 = dt10;
		this.dsta20 = dsta20;
		this.rsect = rsect;
		this.rchap = rchap;
		this.rnat = rnat;
		this.rsymb = rsymb;
		this.rart = rart;
		this.aqte = aqte;
		this.astd = astd;
		this.auncot = auncot;
		this.amat1 = amat1;
		this.amat2 = amat2;
		this.athlet = athlet;
		this.aatlet = aatlet;
		this.alet = alet;
		// The at01 to at10 values follow the dt group's pattern and are assigned in parameter
		// order.
		this.at01 = at01;
		this.at02 = at02;
		this.at03 = at03;
		this.at04 = at04;
		this.at05 = at05;
		this.at06 = at06;
		this.at07 = at07;
		this.at08 = at08;
		this.at09 = at09;
		this.at10 = at10;
		this.dlib1 = dlib1;
		this.dlib2 = dlib2;
		this.dlib3 = dlib3;
		this.dlib4 = dlib4;
		this.dbqe = dbqe;
		this.dgui = dgui;
		this.dcpte = dcpte;
		this.drib = drib;
		this.drelva = drelva;
		this.drelvm = drelvm;
		this.drelvj = drelvj;
		this.dnrel = dnrel;
		this.drbqa = drbqa;
		this.drbqm = drbqm;
		this.drbqj = drbqj;
		this.dnban = dnban;
		this.dentre = dentre;
		this.dreft = dreft;
		this.dcode = dcode;
		this.drce = drce;
		this.der = der;
		this.derptf = derptf;
		this.rdebmj = rdebmj;
		this.rfinmj = rfinmj;
		// Sets 2 to 9 of the repeated text, text and number columns are assigned in order. A
		// caller supplying them must keep the three values of each set together, since the types
		// alone do not tell the sets apart.
		this.rsect2 = rsect2;
		this.rchap2 = rchap2;
		this.rnat2 = rnat2;
		this.rsect3 = rsect3;
		this.rchap3 = rchap3;
		this.rnat3 = rnat3;
		this.rsect4 = rsect4;
		this.rchap4 = rchap4;
		this.rnat4 = rnat4;
		this.rsect5 = rsect5;
		this.rchap5 = rchap5;
		this.rnat5 = rnat5;
		this.rsect6 = rsect6;
		this.rchap6 = rchap6;
		this.rnat6 = rnat6;
		this.rsect7 = rsect7;
		this.rchap7 = rchap7;
		this.rnat7 = rnat7;
		this.rsect8 = rsect8;
		this.rchap8 = rchap8;
		this.rnat8 = rnat8;
		this.rsect9 = rsect9;
		this.rchap9 = rchap9;
		this.rnat9 = rnat9;
		this.ligana = ligana;
		this.asta36 = asta36;
		// Last assignment. After construction no field has been checked for null, length or scale,
		// so any such rule has to be enforced by the caller.
		this.ders = ders;
	}
}
