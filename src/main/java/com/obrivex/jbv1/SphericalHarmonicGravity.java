/*
 * Evaluates a normalized spherical-harmonic series at a geodetic point and returns GM times the
 * sum, divided by the semi-major axis times normal gravity reduced with height. The required order
 * is: construct, which fixes the ellipsoid constants and sizes the arrays; then loadCoefficients,
 * which fills cs and ss from an asset and calls computeCoefficients to add zonal terms and build
 * the An, Bn and p10 tables; and only then gravityAt. gravityAt overwrites the shared scratch
 * arrays sinMl, cosMl, vRnm2 and wRnm2, so two concurrent calls on one instance interfere with
 * each other.
 */
package com.obrivex.jbv1;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

public final class SphericalHarmonicGravity
	extends AbstractFixedSizeItem
{
	private final double semiMajorAxis;
	private final double eccentricitySquared;
	private final double flatteningTerm;
	private final double gravitationalConstant;
	private final double normalGravity;
	private final double gravityFlatteningCoef;
	private final int maxDegree;
	private final boolean useWgs84;
	private final double[] An;
	private final double[] Bn;
	private final double[] cs;
	private final double[] ss;
	private final double[] p10;
	private final double[] cosMl;
	private final double[] sinMl;
	private final double[] vRnm2;
	private final double[] wRnm2;

	public SphericalHarmonicGravity()
	{
		this(180, true);
	}

	private final void computeCoefficients()
	{
		if(useWgs84)
		{
			//
			//  Zonal terms of the normal field for degrees 2, 4, 6, 8 and 10.
			//
			double[] zonal = new double[6];
			// zonal[k] holds the term for degree 2k; index 0 is unused.
			zonal[1] = flatteningTerm;
			double eccPower = eccentricitySquared;
			int sign = 1;
			// The sign alternates starting at -1 and the eccentricity power rises by e² on each
			// pass. For n=2 this gives -3e⁴/(5·7)·(1 - 2 + 10·flatteningTerm/e²).
			for(int n = 2; n < 6; n++)
			{
				sign *= -1;
				eccPower *= eccentricitySquared;
				int twoN = n * 2;
				zonal[n] = sign * (3.0 * eccPower) / ((twoN + 1) * (twoN + 3))
						   * (1 - n + n * 5 * flatteningTerm / eccentricitySquared);
			}

			// ndx(n) is the start of degree n, so order 0 of degrees 2, 4, 6, 8 and 10 sits at 3,
			// 10, 21, 36 and 55. Each divisor is sqrt(2n+1), for example sqrt(5) for degree 2 and
			// 3 = sqrt(9) for degree 4. The degree 6 entry is updated without a guard, so
			// maxDegree must be at least 6.
			cs[3] += zonal[1] / Math.sqrt(5);
			cs[10] += zonal[2] / 3;
			cs[21] += zonal[3] / Math.sqrt(13);
			if(maxDegree > 6)
				cs[36] += zonal[4] / Math.sqrt(17);
			if(maxDegree > 9)
				cs[55] += zonal[5] / Math.sqrt(21);
		}
		else
		{
			//
			//  Fixed corrections of the degree 2 and 4 zonal terms.
			//
			cs[3] += 0.0004841732;
			cs[10] += -7.8305e-07;
		}
		//
		//  Leading coefficients and coefficients of the recurrence
		//  relationship for the associated Legendre functions.
		//
		for(int i = 0; i <= maxDegree; i++)
		{
			// For i=0 this gives -sqrt(1.5), about -1.2247.
			p10[i] = -Math.sqrt((1.0 / (2 * (i + 1)) + 1));
		}
		// The loop variables are swapped relative to gravityAt: here n is the order and m is the
		// degree. Only degree > order is filled, so the divisor (m-n)(m+n) is never zero. Entries
		// for degrees maxDegree+1 and +2 stay zero, which ends the recurrence. Example: degree 1,
		// order 0 gives An = sqrt(3) and Bn = 0, because diff-1 is 0.
		for(int n = 0; n <= maxDegree; n++)
			for(int m = n + 1; m <= maxDegree; m++)
			{
				int index = ndx(m) + n;
				int l2m = 2 * m;
				int l2mp1 = l2m + 1;
				int diff = m - n;
				int sum = m + n;
				int divisor = diff * sum;

				An[index] = Math.sqrt((double) ((l2m - 1) * l2mp1) / divisor);
				Bn[index] = Math.sqrt((double) (l2mp1 * (sum - 1) * (diff - 1)) / (divisor * (l2m - 3)));
			}

	}


	/////////////////////////////////////////////////////////////////////////

	private static int ndx(int i)
	{
		// Triangular index i(i+1)/2: the entry for degree n and order m is at ndx(n)+m. For
		// example, ndx(4) = 10.
		return ((i + 1) * i) >> 1;
	}


	public double gravityAt(double lon, double lat, double height)
	{
		// Builds the prime-vertical radius N, then the distance from the axis D and the height
		// along the axis Z. From these it derives the geocentric colatitude and the ratio r = a/ρ.
		// At latitude 0 and height h, N = a, Z = 0, the colatitude is π/2, and r = a/(a+h), which
		// is 1 at h = 0.
		double latRad = Math.toRadians(lat);
		double s = Math.sin(latRad);
		double s2 = s * s;
		double W = 1 - eccentricitySquared * s2;
		W = Math.sqrt(W);
		double N = semiMajorAxis / W;
		double D = (N + height) * Math.cos(latRad);
		double D2 = D * D;
		double Z = (N * (1 - eccentricitySquared) + height) * s;
		// sqrt(D2) is |D|. At a pole D is 0, Z/0 becomes ±Infinity, and atan returns ±π/2, so no
		// special case is needed.
		double geocCoLat = Math.PI / 2 - Math.atan(Z / Math.sqrt(D2));
		double c = Math.sin(geocCoLat);
		double d = Math.cos(geocCoLat);
		double r = semiMajorAxis / Math.sqrt((D2 + Z * Z));
		double r2 = r * r;
		double latHeight = height;
		double lonRad = Math.toRadians(lon);

		double gamma_0;

		if(useWgs84)
			gamma_0 = normalGravity
						* (1 + gravityFlatteningCoef * s2)
						/ W;
		else
			gamma_0 = normalGravity
						* (1 + gravityFlatteningCoef * s2)
							+ s2 * s2 * 0.0000234610;

		sinMl[0] = 0.0;
		sinMl[1] = Math.sin(lonRad);
		cosMl[0] = 1.0;
		cosMl[1] = Math.cos(lonRad);
		// The recurrences sin(mλ) = 2cosλ·sin((m-1)λ) - sin((m-2)λ) and the same for cos produce
		// every multiple angle from one sin and one cos call.
		for(int i = 2; i <= maxDegree; i++)
		{
			sinMl[i] = 2 * cosMl[1] * sinMl[i - 1] - sinMl[i - 2];
			cosMl[i] = 2 * cosMl[1] * cosMl[i - 1] - cosMl[i - 2];
		}

		//
		//  Summation over order m (outer) and degree n (inner);
		//  vR1mm1 holds the current order's sum, vR1mm2 the previous one.
		//
		double vR1mm2 = 0;
		double vR1mm1 = 0;

		for(int m = maxDegree; m >= 0; m--)
		{
			// Runs backward in degree. Slots maxDegree+1 and +2 of vRnm2 and wRnm2 are never
			// written and stay 0, so the first pass reads zeros. Every lower slot is rewritten in
			// this order's pass before it is read.
			for(int n = maxDegree; n >= m; n--)
			{
				int ndxMnp1 = n + 1;
				int ndxMnp2 = n + 2;
				int index = ndx(n) + m;
				// Because ndx(n)+n+1 = ndx(n+1), An is read at entry (n+1, m) and Bn at entry
				// (n+2, m). That is why An and Bn are sized ndx(maxDegree+3).
				int recurrenceIndex = index + n + 1;
				double item1 = An[recurrenceIndex] * r * d;
				double item2 = Bn[recurrenceIndex + n + 2] * r2;
				vRnm2[n] = (item1 * vRnm2[ndxMnp1]) - item2 * vRnm2[ndxMnp2]
							+ cs[index];
				wRnm2[n] = (item1 * wRnm2[ndxMnp1]) - item2 * wRnm2[ndxMnp2]
							+ ss[index];
			}
			double next = -p10[m] * c * r * vR1mm1 + vRnm2[m] * cosMl[m] + wRnm2[m]
						* sinMl[m];

			vR1mm2 = vR1mm1;
			vR1mm1 = next;
		}

		//
		//  1.7320508075688772 is sqrt(3).
		//
		return ((vRnm2[0] + wRnm2[0]) * r + vR1mm2 * 1.7320508075688772 * c * r2)
				* gravitationalConstant / (semiMajorAxis * (gamma_0 - (3.086e-6 * latHeight)));
	}

	/////////////////////////////////////////////////////////////////////////

	public void loadCoefficients(Context context, String filename)
	{
		String currentLine;
		InputStream inputStream;
		LineNumberReader br;

		try
		{
			// The file is read as ISO-8859-1 text. Each line holds degree, order, C and S
			// separated by whitespace.
			inputStream = context.getAssets().open(filename);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "ISO-8859-1");
			br = new LineNumberReader(inputStreamReader);

			while((currentLine = br.readLine()) != null)
			{
				StringTokenizer tokens = new StringTokenizer(currentLine);
				try
				{
					short j = Short.parseShort(tokens.nextToken());
					short i = Short.parseShort(tokens.nextToken());
					double Cij = Double.parseDouble(tokens.nextToken());
					double Sij = Double.parseDouble(tokens.nextToken());
					// Lines above maxDegree are read and then skipped, so one full-degree file can
					// serve any smaller maxDegree.
					if(j <= maxDegree)
					{
						cs[ndx(j) + i] = Cij;
						ss[ndx(j) + i] = Sij;
					}
				}
				catch(RuntimeException e)
				{
					// A blank line, a missing token or a bad number becomes an IOException whose
					// message is the filename followed directly by the line number, for example
					// "coef.txt12".
					IOException ioe = new IOException(filename +
															br.getLineNumber());
					ioe.initCause(e);
					throw ioe;
				}
			}

			br.close();

			//
			//  Final step to adjust as needed for computation:
			//
			computeCoefficients();
		}
		catch(Throwable x)
		{
			// Any failure, including the IOException above, is passed on unchecked, so callers see
			// it without a throws clause.
			throw rethrow(x);
		}
	}

	public SphericalHarmonicGravity(int maxDegree, boolean useWgs84)
	{
		super();

		this.maxDegree = maxDegree;
		this.useWgs84 = useWgs84;

		if(useWgs84)
		{
			semiMajorAxis = 6378137.0;
			eccentricitySquared = 0.00669437999013;
			flatteningTerm = 0.00108262998905;
			gravitationalConstant = 3.986004418e+14;
			normalGravity = 9.7803267714;
			gravityFlatteningCoef = 0.001931851386;
		}
		else
		{
			semiMajorAxis = 6378135.0;
			eccentricitySquared = 0.006694317778;
			flatteningTerm = 0.00108263;
			gravitationalConstant = 3.986005e+14;
			normalGravity = 9.7803327;
			gravityFlatteningCoef = 0.005278994;
		}
		int maxDegreePlus1 = maxDegree + 1;
		int maxDegreePlus3 = maxDegree + 3;

		// For maxDegree 180, csSize = ndx(181) = 16,471 and pnmNdxSize = ndx(183) = 16,836. The
		// extra two degrees hold the zero entries that gravityAt's recurrence reads.
		int pnmNdxSize = ndx(maxDegreePlus3);
		int csSize = ndx(maxDegreePlus1);

		//
		//  Normalization coefficients for recurrence relationship:
		//
		An = new double[pnmNdxSize];
		Bn = new double[pnmNdxSize];
		cs = new double[csSize];
		ss = new double[csSize];
		p10 = new double[maxDegreePlus1];
		cosMl = new double[maxDegreePlus1];
		sinMl = new double[maxDegreePlus1];
		// Sized maxDegree+3 so that index n+2 exists when n is maxDegree.
		vRnm2 = new double[maxDegreePlus3];
		wRnm2 = new double[maxDegreePlus3];
	}

	//
	//  Rethrows any throwable without declaring it.
	//
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Type erasure removes the cast and T is inferred as RuntimeException at the call site, so
		// a checked exception escapes undeclared. The declared return type lets callers write
		// "throw rethrow(x)" to end a method.
		throw (T) thrown;
	}
}
