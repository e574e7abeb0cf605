/*
 * Converts between latitude/longitude and screen pixels: toScreen projects a point with an
 * ellipsoidal Mercator projection (toPlanar) and then applies an affine transform, and toLatLon
 * inverts both steps. The six affine coefficients are set only by solveAffine from three control
 * points. Until it succeeds they stay zero, and toScreen returns (0, 0) for every point. distance
 * is an independent ellipsoidal distance, and the private math helpers are series-based versions
 * of atan, asin, exp, ln, log and pow.
 */
package unnamed;

public final class MapProjection {
	/**
	 * As toScreen applies them, screen x = originX + scaleX*easting + skewX*northing and screen y
	 * = originY + skewY*easting + scaleY*northing.
	 */
	private double originX;
	private double scaleX;
	private double skewX;
	private double originY;
	private double skewY;
	private double scaleY;
	
	private static double PI = 3.141592653589;

	/**
	 * A zero denominator yields 1 when the numerator is also zero and 0 otherwise, so the result
	 * is never infinite.
	 */
	private static double safeDivide(double numerator, double denominator) {
		if (denominator != 0)
			return numerator / (denominator);
		if (numerator == 0)
			return 1;
		return 0;
	}

	/**
	 * Uses asin(x) = atan(x / sqrt(1 - x²)); the values ±1 are answered directly because that
	 * quotient would divide by zero there.
	 */
	private static double asin(double x) {
		if (x < -1 || x > 1)
			return Double.NaN;
		if (x == -1)
			return -Math.PI / 2;
		if (x == 1)
			return Math.PI / 2;
		return atan(x / Math.sqrt(1 - (x * x)));
	}

	/**
	 * Folds x into [0, 1] using atan(-x) = -atan(x) and atan(x) = pi/2 - atan(1/x), approximates
	 * the reduced value, then undoes the steps in reverse order.
	 */
	private static double atan(double x) {
		boolean negate = false;
		if (x < 0) {
			negate = true;
			x = -x;
		}
		boolean flip = false;
		if (x > 1) {
			flip = true;
			x = 1 / x;
		}
		int reduceCount = 0;
		// reduce the argument below pi/12, each step subtracts pi/6 from the angle
		for (; x > 0.2617993877991494; x = (x * Math.sqrt(3) - 1)
				* (1 / (x + Math.sqrt(3)))) {
			reduceCount++;
		}
		double sq = x * x;
		double result = x
				* (0.55913709 / (sq + 1.4087812) + 0.60310579 - sq * 0.05160454);
		for (; reduceCount > 0; reduceCount--) {
			result += 0.5235987755982988;
		}
		if (flip) {
			result = (Math.PI / 2) - result;
		}
		if (negate) {
			result = -result;
		}
		return result;
	}

	/**
	 * Sums the Taylor series through the x^48/48! term; a negative x returns 1/exp(-x), so every
	 * summed term is positive.
	 */
	private static double exp(double x) {
		if (x == 0)
			return 1;
		boolean negate = false;
		if (x < 0) {
			negate = true;
			x = -x;
		}
		double term = x;
		double sum = 1;
		for (long n = 2; n < 50; n++) {
			sum += term;
			term = term * x / n;
		}
		if (negate)
			return 1 / sum;
		return sum;
	}

	/**
	 * Integer exponents use repeated multiplication, and other exponents use exp(exponent *
	 * log(base)); a zero base returns 0 for every exponent, and a negative base with a fractional
	 * exponent gives NaN.
	 */
	private static double pow(double base, double exponent) {
		if (base == 0)
			return 0;
		if (base == 1)
			return 1;
		if (exponent == 0)
			return 1;
		if (exponent == 1)
			return base;
		// For pow(2, -2), longPower is -2, the loop runs only for j = 1 and makes result 4, and
		// 1/4 = 0.25 is returned.
		long longPower = (long) Math.floor(exponent);
		if (exponent == longPower) {
			boolean isNegative = false;
			if (exponent < 0) {
				isNegative = true;
			}
			double result = base;
			for (long j = 1; j < (isNegative ? -longPower : longPower); j++) {
				result *= base;
			}
			if (isNegative)
				return 1 / result;
			return result;
		}
		if (base > 0)
			return exp(exponent * log(base));
		return Double.NaN;
	}

	/**
	 * Expects x in (0, 1]: x is doubled past 1 and halved back into (0.5, 1], and the series
	 * 2*atanh((y-1)/(y+1)) is then corrected by one constant per net doubling. For 0.25, three
	 * doublings give y = 1, the series is 0, and two subtractions give about -1.386.
	 */
	private static double ln(double x) {
		if (!(x > 0))
			return Double.NaN;
		double sum = 0;
		int exponent = 0;
		while (x > 0 && x <= 1) {
			x *= 2;
			exponent++;
		}
		double y = x / 2;
		exponent--;
		y = (y - 1) / (y + 1);
		double term = y;
		double y2 = y * y;
		for (long k = 1; k < 50; k = k + 2) {
			sum = sum + (term / k);
			term *= y2;
		}
		sum *= 2;
		for (int i = 0; i < exponent; i++) {
			sum += -0.6931471805599453;
		}
		return sum;
	}

	/**
	 * Maps x > 1 to -ln(1/x), so ln only ever receives values in (0, 1).
	 */
	private static double log(double x) {
		if (!(x > 0))
			return Double.NaN;
		if (x == 1)
			return 0;
		if (x > 1) {
			return -ln(1 / x);
		}
		return ln(x);
	}

	private static double radToDeg(double radians) {
		return radians * (180 / PI);
	}

	private static double degToRad(double degrees) {
		return degrees * (PI / 180);
	}

	private static double determinant(double[][] matrix) {
		double a1 = matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1];
		double b1 = matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0];
		double c1 = matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0];
		return matrix[0][0] * a1 - matrix[0][1] * b1 + matrix[0][2] * c1;
	}

	private static double[][] replaceColumn(double[][] target,
			double[][] source, double[] newColumn, int columnIndex) {
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 3; row++) {
				target[row][col] = (columnIndex == col) ? newColumn[row]
						: source[row][col];
			}
		}
		return target;
	}

	/**
	 * Uses the first three points to solve, by Cramer's rule on the rows (1, lat[i], lon[i]), x[i]
	 * = originX + scaleX*lat[i] + skewX*lon[i] and the matching y equation. If the rows are
	 * linearly dependent, for example three collinear points, it returns false and leaves the
	 * coefficients unchanged.
	 */
	public final boolean solveAffine(long[] x, long[] y, double[] lat,
			double[] lon) {
		double[][] matrix = new double[3][3];
		double[][] modifiedMatrix = new double[3][3];
		double[] xVector = new double[3];
		double[] yVector = new double[3];
		for (int i = 0; i < 3; i++) {
			xVector[i] = x[i];
			yVector[i] = y[i];
			matrix[i][0] = 1;
			matrix[i][1] = lat[i];
			matrix[i][2] = lon[i];
		}
		double det = determinant(matrix);
		if (det == 0)
			return false;
		originX = determinant(replaceColumn(modifiedMatrix, matrix, xVector, 0))
				/ det;
		scaleX = determinant(replaceColumn(modifiedMatrix, matrix, xVector, 1))
				/ det;
		skewX = determinant(replaceColumn(modifiedMatrix, matrix, xVector, 2))
				/ det;
		originY = determinant(replaceColumn(modifiedMatrix, matrix, yVector, 0))
				/ det;
		skewY = determinant(replaceColumn(modifiedMatrix, matrix, yVector, 1))
				/ det;
		scaleY = determinant(replaceColumn(modifiedMatrix, matrix, yVector, 2))
				/ det;
		return true;
	}

	/**
	 * Takes the haversine central angle and multiplies it by an ellipsoidal radius for the
	 * direction of travel. That radius blends the two curvature radii at the mean latitude by the
	 * bearing angle found with the sine rule.
	 */
	public static double distance(double lat1, double lon1, double lat2,
			double lon2) {
		// Without this early return, deltaAngle would be 0 and the bearing step would divide 0 by
		// sin(0), giving NaN.
		if (lat1 == lat2 && lon1 == lon2)
			return 0;
		final double equatorialRadius = 6378137;
		final double eccentricitySquared = 0.006705621329494961;
		final double lonDiff = degToRad(lon1 - lon2);
		final double latDiff = degToRad(lat1 - lat2);
		final double meanLat = degToRad((lat1 + lat2) / 2);
		final double primeVerticalRadius = safeDivide(equatorialRadius
				* (1 - eccentricitySquared),
				pow(1 - eccentricitySquared
						* pow(Math.sin(meanLat), (double) 2), 1.5));
		final double meridianRadius = safeDivide(equatorialRadius,
				Math.sqrt(1 - eccentricitySquared * (Math.sin(meanLat)
						* Math.sin(meanLat))));
		double halfAngleSine = Math.sqrt(
				pow(Math.sin(latDiff / 2), (double) 2) + Math.cos((degToRad(lat2))) * Math.cos((degToRad(lat1))) * pow(Math.sin(lonDiff / 2), (double) 2));
		if (halfAngleSine < -1)
			halfAngleSine = -1;
		if (halfAngleSine > 1)
			halfAngleSine = 1;
		final double deltaAngle = 2 * asin(halfAngleSine);
		double bearing = Math.cos(degToRad(lat2)) * Math.sin(lonDiff)
				/ Math.sin(deltaAngle);
		if (bearing < -1)
			bearing = -1;
		if (bearing > 1)
			bearing = 1;
		final double bearingRad = asin(bearing);
		return deltaAngle
				* safeDivide(primeVerticalRadius * meridianRadius, primeVerticalRadius
						* pow(Math.sin(bearingRad), (double) 2) + meridianRadius
						* pow(Math.cos(bearingRad), (double) 2));
	}

	// Ellipsoidal Mercator projection around the centre stored in world.bottom/world.right;
	// writes easting to world.left and northing to world.top
	public static boolean toPlanar(double lat, double lon,
			final GeoRect world) {
		final double equatorialRadius = 6378137;
		final double polarRadius = 6378137 - 6378137 / 298.257223563;
		final double centralLatitude = world.bottom;
		final double centralLongitude = world.right;
		final double pi = PI;
		lon = degToRad(lon);
		lat = degToRad(lat);
		final double centerLat = degToRad(centralLatitude);
		double centerLon = degToRad(centralLongitude);
		final double tau = pi * 2.0;
		if (centerLon > pi) {
			centerLon -= tau;
		}
		final double radiusSquared = equatorialRadius * equatorialRadius;
		final double eccentricitySquared = (radiusSquared - polarRadius
				* polarRadius) / radiusSquared;
		final double eccentricity = pow(eccentricitySquared, 0.5);
		final double sinCenterLat = Math.sin(centerLat);
		// With centre latitude 0, scaleFactor is 1, so a point one degree east of the centre gets
		// world.left = 6378137 * 0.0174533, about 111319.
		final double scaleFactor = Math.cos(centerLat)
				/ pow(1.0 - eccentricitySquared * sinCenterLat * sinCenterLat, 0.5);
		if (lon > pi) {
			lon -= tau;
		}
		double lonDiff = lon - centerLon;
		if (lonDiff > pi) {
			lonDiff -= tau;
		}
		if (lonDiff < -pi) {
			lonDiff += tau;
		}
		final double eSinLat = eccentricity * Math.sin(lat);
		world.top = scaleFactor * equatorialRadius
				* log(Math.tan(PI / 4.0 + lat / 2.0)
						* pow((1.0 - eSinLat) / (eSinLat + 1.0), eccentricity / 2.0));
		world.left = scaleFactor * equatorialRadius * lonDiff;
		return true;
	}

	/**
	 * Inverts the 2x2 part of the affine transform by Cramer's rule to turn the screen point
	 * (range.start, range.end) back into easting and northing. It then inverts the projection and
	 * returns {latitude, longitude} in degrees.
	 */
	public final double[] toLatLon(Range range) {
		final double determinant = scaleX * scaleY - skewX * skewY;
		final double dx = (range.start - originX) * scaleY - (range.end - originY)
				* skewX;
		final double dy = scaleX * (range.end - originY) - skewY
				* (range.start - originX);
		GeoRect geoRect = new GeoRect();
		final double northing = dy / determinant;
		final double easting = dx / determinant;
		// inverse of toPlanar
		final double equatorialRadius = 6378137;
		final double polarRadius = 6378137 - 6378137 / 298.257223563;
		final double pi = PI;
		// The centre comes from a freshly constructed GeoRect, as it does in toScreen, so both
		// directions project around the same centre.
		final double centerLat = degToRad(geoRect.bottom);
		double centerLon = degToRad(geoRect.right);
		final double tau = pi * 2.0;
		final double piHalf = pi / 2.0;
		if (centerLon > pi) {
			centerLon -= tau;
		}
		final double radiusSquared = equatorialRadius * equatorialRadius;
		final double e2 = (radiusSquared - polarRadius * polarRadius)
				/ radiusSquared;
		final double e4 = e2 * e2;
		final double e6 = e4 * e2;
		final double e8 = e6 * e2;
		final double sinCenterLat = Math.sin(centerLat);
		final double scaleFactor = Math.cos(centerLat)
				/ pow(1.0 - e2 * sinCenterLat * sinCenterLat, 0.5);
		// series coefficients from conformal to geodetic latitude
		final double coef2 = e2 / 2.0 + e4 * 5.0 / 24.0 + e6 / 12.0 + e8 * 13.0
				/ 360.0;
		final double coef4 = e4 * 7.0 / 48.0 + e6 * 29.0 / 240.0 + e8 * 811.0
				/ 11520.0;
		final double coef6 = e6 * 7.0 / 120.0 + e8 * 81.0 / 1120.0;
		final double coef8 = e8 * 4279.0 / 161280.0;
		double lon = centerLon + easting / (scaleFactor * equatorialRadius);
		final double conformalLat = pi / 2.0 - 2.0
				* atan(exp(-northing / (scaleFactor * equatorialRadius)));
		double lat = conformalLat + coef2 * Math.sin(conformalLat * 2.0)
				+ coef4 * Math.sin(conformalLat * 4.0) + coef6
				* Math.sin(conformalLat * 6.0) + coef8
				* Math.sin(conformalLat * 8.0);
		if (lat > piHalf) {
			lat = piHalf;
		} else if (lat < -piHalf) {
			lat = -piHalf;
		}
		if (lon > pi) {
			lon -= tau;
		}
		if (lon < -pi) {
			lon += tau;
		}
		if (lon > pi) {
			lon = pi;
		} else if (lon < -pi) {
			lon = -pi;
		}
		geoRect.right = radToDeg(lon);
		geoRect.bottom = radToDeg(lat);
		return new double[] { geoRect.bottom, geoRect.right };
	}

	public final Range toScreen(double lat, double lon) {
		// Clamping just short of the poles keeps tan(pi/4 + lat/2) in toPlanar finite and
		// positive, so its logarithm stays defined; the int casts then truncate toward zero.
		if (lat > 89.999999) lat = 89.999999;
		if (lat < -89.999999) lat = -89.999999;
		if (lon > 179.999999) lon = 179.999999;
		if (lon < -179.999999) lon = -179.999999;
		GeoRect geoRect = new GeoRect();
		toPlanar(lat, lon, geoRect);
		Range result = new Range();
		result.start = (int) (originX + scaleX * geoRect.left + skewX
				* geoRect.top);
		result.end = (int) (originY + skewY * geoRect.left + scaleY
				* geoRect.top);
		return result;
	}
}
