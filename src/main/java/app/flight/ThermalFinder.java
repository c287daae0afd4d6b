/*
 * Keeps two histories of fixes: recentFixes holds the last ten for a stability check, and history
 * holds up to sixty for pairing. update first expires old history entries and rejects the fix
 * unless the recent fixes agree. It then looks for earlier fixes whose circles meet the new fix's
 * circle at a usable angle and form a well-shaped triangle. A triangle gives a fresh centre, a
 * kept pair can nudge the last centre, and while circling with neither, the centre slides toward
 * the new fix. Every found centre is blended into thermal, the shared DetectionResult that callers
 * read after a true result.
 */
package app.flight;

import app.ballistics.DetectionResult;
import app.ballistics.FlightSample;
import app.ballistics.RatioFilter;
import app.geometry.AngleMath;
import app.math.ObjectHistory;
import app.math.Point2;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.util.AppHelpers;

/**
 * Estimates a thermal centre from stable fixes whose radius is averagedAirspeed times speedCalibration. It
 * intersects the circles of earlier nearby fixes and, failing that, slides the last known centre.
 */
public class ThermalFinder {
  public final RatioFilter sink;
  public final SettingsStore clock;
  /**
   * Index 0 is read as the newest fix; update pushes every fix here before any check.
   */
  public final ObjectHistory recentFixes = new ObjectHistory(10);
  /**
   * Only fixes that pass the stability check are pushed here, and only after the pair search, so a
   * fix never pairs with itself.
   */
  public final ObjectHistory history = new ObjectHistory(60);
  /**
   * The same instance is handed to listeners on every change, and hasRecentThermal treats a NaN
   * centre in it as no thermal.
   */
  public final DetectionResult thermal = new DetectionResult();

  public final int minSamples;
  public final long windowMs;
  public final long minEntryIntervalMs;
  public final float maxGap;
  public final float maxDrift;
  public final float maxSpread;
  public final float maxCourseDelta;
  public final float maxBandDelta;
  public final float maxBankAngle;
  public final float minSpeedSq;
  public final float minDistSq;
  public final float minVarioSq;
  public final float centerTolerance;
  public final float smoothing;
  public final double minRadius;
  public final float outerSmoothing;
  public final float baseRadius;
  public final float radiusRange;
  public final float defaultRadius;

  public float radius;
  public boolean flying;
  public boolean flagged;

  public Triangle candidate = null;
  public PointPair pendingTurn = null;
  public long lastEntryTime = 0L;

  public ThermalFinder(SettingsStore clock, FlightSettings prefs, RatioFilter sink) {
    this.clock = clock;
    this.sink = sink;

    thermal.stage = 1;

    minSamples = prefs.prcStableSec;
    maxGap = prefs.prcVarioVarMpS;
    maxDrift = prefs.prcAirVarMpS;
    maxSpread = prefs.prcGpsVarDeg;
    maxCourseDelta = prefs.prcGpsVarMpS;
    // Seconds from the settings become milliseconds. windowMs bounds both history expiry and how
    // long a centre counts as recent.
    windowMs = prefs.prcTimeDiffSec * 1000;
    maxBandDelta = prefs.prcAltiDiffM;
    // angleBetween returns how far a crossing angle is from 90 degrees. With prcIntersectDeg 30
    // this limit is 60, so crossings between 30 and 150 degrees pass.
    maxBankAngle = (90.0f - prefs.prcIntersectDeg);
    // These thresholds are squared because they are compared with squared distances; for example,
    // prcDecisionMarginMpS 2 gives 4.
    centerTolerance = prefs.prcDecisionMarginMpS * prefs.prcDecisionMarginMpS;
    minEntryIntervalMs = prefs.prcTriplePeriodSec * 1000;
    minSpeedSq = prefs.prcTripleMaxPointsDiffMpS * prefs.prcTripleMaxPointsDiffMpS;
    minDistSq = prefs.prcPairMinGndDiffMpS * prefs.prcPairMinGndDiffMpS;
    minVarioSq = prefs.prcPairMaxWindDiffMpS * prefs.prcPairMaxWindDiffMpS;

    smoothing = prefs.prcSingleWeight;
    outerSmoothing = prefs.prcDoubleWeight;
    defaultRadius = prefs.prcTripleDefaultWeight;
    // radius starts at defaultRadius and is later passed to applyCenter as the blend weight for a
    // centre found from a triangle.
    radius = defaultRadius;
    baseRadius = prefs.prcTripleDynamicWeightMin;
    // Clamped so the circling weight never rises more than 1 above baseRadius.
    radiusRange = Math.min(1.0f, Math.abs(prefs.prcTripleDynamicWeightMax - baseRadius));
    // Stored in radians so it can be compared with the corner angles from AngleMath.triangle.
    minRadius = Math.toRadians(prefs.prcTripleMinAngleDeg);
  }

  /**
   * Returns false when the fix is unstable, or when nothing yields a centre and no centre is
   * recent. Returns true when thermal was updated, or when the fix was accepted while not
   * circling. Fixes must arrive in time order, because expiry and entry timing are measured
   * against the new fix's timeMs.
   */
  public boolean update(FlightSample sample) {
    recentFixes.push(sample);

    for (int i = 0; i < history.items.length; i++) {
      FlightSample item = history.get(i);
      if (item == null) {
        continue;
      }
      if ((sample.timeMs - item.timeMs) > windowMs) {
        // Clear the ring slot holding the expired sample
        int head = history.head;
        if (head >= 0 && i >= 0 && i <= history.capacity) {
          // Maps the logical index i back to its array slot by counting down from head. For
          // example, head 2, i 5 and 60 slots give slot 57.
          int slot = head - i;
          if (slot < 0) {
            slot += history.items.length;
          }
          history.items[slot] = null;
        }
      }
    }

    // flying and flagged decide later whether the sink is fed.
    flying = clock.isCalibActive();
    flagged = sample.isReplay;

    // The latest fixes must all be usable and agree with the newest one
    boolean stable = true;
    // Needs minSamples + 1 fixes, inclusive of index 0. For example, 3 needs 4, each with averagedAirspeed
    // of at least 5.
    for (int i = 0; i <= minSamples; i++) {
      FlightSample recent = recentFixes.get(i);
      if (recent == null || Float.isNaN(recent.averagedAirspeed) || recent.averagedAirspeed < 5.0f || !recent.groundVelocityValid) {
        stable = false;
        break;
      }
    }
    if (stable) {
      FlightSample newest = recentFixes.get(0);
      for (int i = 1; i <= minSamples; i++) {
        FlightSample other = recentFixes.get(i);
        if (Math.abs(AngleMath.angleDiff(newest.course, other.course)) > maxSpread
            || Math.abs(newest.groundSpeed - other.groundSpeed) > maxCourseDelta
            || Math.abs(newest.averagedAirspeed - other.averagedAirspeed) > maxDrift
            || Math.abs(newest.averagedVario - other.averagedVario) > maxGap) {
          stable = false;
          break;
        }
      }
    }

    if (!stable) {
      return false;
    }

    float centerMarker = sample.averagedAirspeed * sample.speedCalibration;

    // Cleared on every call so a stale triangle or pair from an earlier fix never reaches the
    // steps below.
    candidate = null;
    pendingTurn = null;

    for (int i = 0; i < history.items.length; i++) {
      FlightSample secondMarker = history.get(i);
      if (secondMarker == null) {
        // The search stops at the first empty slot, including a slot emptied by the expiry pass
        // above.
        break;
      }

      // Pairs whose velocity points are too close together, or whose GPS altitudes differ by more
      // than maxBandDelta, are never intersected.
      if (!isNear(sample, secondMarker) || !sameClimbBand(sample, secondMarker)) {
        continue;
      }

      // Every marker's radius uses the current sample's speedCalibration.
      float centerMarker2 = secondMarker.averagedAirspeed * sample.speedCalibration;

      float firstAngle = angleBetween(centerMarker, sample, centerMarker2, secondMarker);
      // A NaN angle, from circles that do not meet, fails this test.
      boolean firstPairValid = (firstAngle < maxBankAngle);

      if (!firstPairValid) {
        continue;
      }

      // When a centre is recent, this pair is kept for the fallback. While circling, a second
      // entry within minEntryIntervalMs of the last one ends the search before any triangle is
      // built, and lastEntryTime is left unchanged.
      if (hasRecentThermal(sample.timeMs)) {
        pendingTurn = new PointPair(centerMarker, sample, centerMarker2, secondMarker, firstAngle);

        if (sample.circling && (sample.timeMs - lastEntryTime) < minEntryIntervalMs) {
          break;
        }

        lastEntryTime = sample.timeMs;
      }

      // j starts again from 0, so each pair of earlier fixes may be tried in both orders.
      for (int j = 0; j < history.items.length; j++) {
        if (j == i) {
          continue;
        }

        FlightSample thirdMarker = history.get(j);
        if (thirdMarker == null) {
          break;
        }

        if (!isNear(secondMarker, thirdMarker) || !sameClimbBand(secondMarker, thirdMarker)
            || !isNear(thirdMarker, sample) || !sameClimbBand(thirdMarker, sample)) {
          continue;
        }

        float centerMarker3 = thirdMarker.averagedAirspeed * sample.speedCalibration;

        float secondAngle = angleBetween(centerMarker2, secondMarker, centerMarker3, thirdMarker);
        float thirdAngle = angleBetween(centerMarker3, thirdMarker, centerMarker, sample);

        boolean secondPairValid = (secondAngle < maxBankAngle);
        boolean thirdPairValid = (thirdAngle < maxBankAngle);
        // The first pair has already passed, so from here at least two of the three pairs cross at
        // a usable angle.
        if (!secondPairValid && !thirdPairValid) {
          continue;
        }

        double[] cornerAngle = new double[3];
        double[] sideLength = new double[3];
        AngleMath.triangle(
            sample.groundVelocityEast,
            sample.groundVelocityNorth,
            secondMarker.groundVelocityEast,
            secondMarker.groundVelocityNorth,
            thirdMarker.groundVelocityEast,
            thirdMarker.groundVelocityNorth,
            cornerAngle,
            sideLength);

        double smallestCorner = Math.min(Math.min(cornerAngle[0], cornerAngle[1]), cornerAngle[2]);
        // Rejects thin triangles whose smallest corner is at most minRadius; the negated form also
        // rejects NaN.
        if (!(smallestCorner > minRadius)) {
          continue;
        }

        // The fix shared by the two usable pairs goes first, so both intersections below use
        // circles that cross well. For example, if pairs two and three pass, thirdMarker belongs
        // to both and leads.
        if (secondPairValid && thirdPairValid) {
          candidate = new Triangle(thirdMarker, sample, secondMarker);
        } else if (thirdPairValid && firstPairValid) {
          candidate = new Triangle(sample, secondMarker, thirdMarker);
        } else if (firstPairValid && secondPairValid) {
          candidate = new Triangle(secondMarker, thirdMarker, sample);
        } else {
          continue;
        }

        // Only the newest corner is marked for trail display.
        sample.showTrail = true;
        secondMarker.showTrail = false;
        thirdMarker.showTrail = false;
        break;
      }

      if (candidate != null) {
        break;
      }
    }

    history.push(sample);

    if (candidate != null) {
      float speedScale = sample.speedCalibration;
      float firstArmLength = candidate.first.averagedAirspeed * speedScale;
      float secondArmLength = candidate.second.averagedAirspeed * speedScale;
      float thirdArmLength = speedScale * candidate.third.averagedAirspeed;

      Point2 firstBest = new Point2(Float.NaN, Float.NaN);
      Point2 secondBest = new Point2(Float.NaN, Float.NaN);
      Point2 thirdBest = new Point2(Float.NaN, Float.NaN);
      Point2 fourthBest = new Point2(Float.NaN, Float.NaN);

      // Intersects the first circle with the second, and then with the third, giving two points
      // each.
      boolean firstSolved = AngleMath.intersect(
          new Point2(candidate.first.groundVelocityEast, candidate.first.groundVelocityNorth),
          firstArmLength,
          new Point2(candidate.second.groundVelocityEast, candidate.second.groundVelocityNorth),
          secondArmLength,
          firstBest,
          secondBest);

      boolean secondSolved = false;
      if (firstSolved) {
        secondSolved = AngleMath.intersect(
            new Point2(candidate.first.groundVelocityEast, candidate.first.groundVelocityNorth),
            firstArmLength,
            new Point2(candidate.third.groundVelocityEast, candidate.third.groundVelocityNorth),
            thirdArmLength,
            thirdBest,
            fourthBest);
      }

      Point2 center = null;
      if (firstSolved && secondSolved) {
        float score1 = firstBest.squaredDistance(thirdBest);
        float score2 = firstBest.squaredDistance(fourthBest);
        float score3 = secondBest.squaredDistance(thirdBest);
        float score4 = secondBest.squaredDistance(fourthBest);

        // A pairing of intersection points wins only if its squared gap beats each other pairing
        // by at least centerTolerance; a near tie leaves center null.
        boolean keepFirst = score1 < (score2 - centerTolerance) && score1 < (score3 - centerTolerance) && score1 < (score4 - centerTolerance);
        boolean keepSecond = score2 < (score3 - centerTolerance) && score2 < (score4 - centerTolerance) && score2 < (score1 - centerTolerance);
        boolean keepThird = score3 < (score4 - centerTolerance) && score3 < (score1 - centerTolerance) && score3 < (score2 - centerTolerance);
        boolean keepFourth = score4 < (score1 - centerTolerance) && score4 < (score2 - centerTolerance) && score4 < (score3 - centerTolerance);

        float bestScore = Float.NaN;
        if (keepFirst) {
          bestScore = score1;
          // The centre is the midpoint of the two closest intersection points.
          center = new Point2((firstBest.x + thirdBest.x) * 0.5f, (firstBest.y + thirdBest.y) * 0.5f);
        } else if (keepSecond) {
          bestScore = score2;
          center = new Point2((firstBest.x + fourthBest.x) * 0.5f, (firstBest.y + fourthBest.y) * 0.5f);
        } else if (keepThird) {
          bestScore = score3;
          center = new Point2((secondBest.x + thirdBest.x) * 0.5f, (secondBest.y + thirdBest.y) * 0.5f);
        } else if (keepFourth) {
          bestScore = score4;
          center = new Point2((secondBest.x + fourthBest.x) * 0.5f, (secondBest.y + fourthBest.y) * 0.5f);
        }

        if (center != null) {
          // A gap wider than minSpeedSq rejects the centre. While circling, the weight follows the
          // gap: a bestScore of one sixteenth of minSpeedSq gives ratio 0.25 and square root 0.5,
          // so the weight is baseRadius plus half of radiusRange. A zero gap gives baseRadius plus
          // radiusRange.
          if (bestScore > minSpeedSq) {
            center = null;
          } else if (sample.circling) {
            double ratio = Math.sqrt(bestScore / minSpeedSq);
            radius = radiusRange * (float) (1.0 - Math.sqrt(ratio)) + baseRadius;
          } else {
            radius = defaultRadius;
          }
        }
      }

      if (center != null) {
        applyCenter(sample, center, radius);
        // The sink is fed only when calibration is active, and for a replayed fix only when
        // vibrateAlerts is set.
        if (flying && (!flagged || AppState.vibrateAlerts)) {
          sink.update(sample.averagedAirspeed, thermal.heading);
        }
        // Stamping the time keeps hasRecentThermal true for the next windowMs milliseconds.
        thermal.timeMs = sample.timeMs;
        pendingTurn = null;
        return true;
      }
    }

    // Without a recent centre, neither the pair fallback nor the slide has a reference point to
    // work from.
    if (!hasRecentThermal(sample.timeMs)) {
      return false;
    }

    // Fallback: re-intersect the kept pair and accept a point that lies within the square root of
    // minVarioSq of the previous centre and is closer to it than the other point by
    // centerTolerance.
    Point2 fallbackCenter = null;
    if (pendingTurn != null) {
      float previousA = thermal.centerEast;
      float previousB = thermal.centerNorth;
      Point2 firstArm = new Point2(pendingTurn.first.groundVelocityEast, pendingTurn.first.groundVelocityNorth);
      Point2 secondArm = new Point2(pendingTurn.second.groundVelocityEast, pendingTurn.second.groundVelocityNorth);
      Point2 firstBest = new Point2(Float.NaN, Float.NaN);
      Point2 secondBest = new Point2(Float.NaN, Float.NaN);

      boolean solved = AngleMath.intersect(
          firstArm,
          pendingTurn.firstDistance,
          secondArm,
          pendingTurn.secondDistance,
          firstBest,
          secondBest);

      if (solved) {
        float firstDistanceSq = (firstBest.y - previousB) * (firstBest.y - previousB)
            + (firstBest.x - previousA) * (firstBest.x - previousA);
        float secondDistanceSq = (secondBest.y - previousB) * (secondBest.y - previousB)
            + (secondBest.x - previousA) * (secondBest.x - previousA);
        boolean firstFarEnough = firstDistanceSq > minVarioSq;
        boolean secondFarEnough = secondDistanceSq > minVarioSq;
        boolean firstMoreCentered = firstDistanceSq + centerTolerance < secondDistanceSq;
        boolean secondMoreCentered = secondDistanceSq + centerTolerance < firstDistanceSq;

        if (!firstFarEnough && firstMoreCentered) {
          fallbackCenter = firstBest;
        } else if (!secondFarEnough && secondMoreCentered) {
          fallbackCenter = secondBest;
        }
      }
    }

    if (fallbackCenter != null) {
      // Blended with outerSmoothing rather than the triangle weight.
      applyCenter(sample, fallbackCenter, outerSmoothing);
      if (flying && (!flagged || AppState.vibrateAlerts)) {
        sink.update(sample.averagedAirspeed, thermal.heading);
      }
      thermal.timeMs = sample.timeMs;
      candidate = null;
      return true;
    }

    // Outside circling the fix is accepted but thermal is left as it is, and FlightThread still
    // forwards that unchanged state.
    if (!sample.circling) {
      candidate = null;
      pendingTurn = null;
      return true;
    }

    // Pull the center towards the point at the sample's radius on the line to the sample
    float px = sample.groundVelocityEast;
    float py = sample.groundVelocityNorth;
    float currentA = thermal.centerEast;
    float currentB = thermal.centerNorth;

    float slideX = px - currentA;
    float slideY = py - currentB;
    float slideDistance = (float) Math.sqrt(slideY * slideY + slideX * slideX);

    // Moves the centre along the line to the fix so that it ends centerMarker away. For example,
    // centre (0,0), point (10,0) and centerMarker 6 give ratio 0.4 and target (4,0).
    float slideRatio = (slideDistance - centerMarker) / slideDistance;
    float targetA = currentA + slideX * slideRatio;
    float targetB = currentB + slideRatio * slideY;

    // The same blend as in applyCenter, but with the smoothing weight and the slid target.
    float smooth = smoothing;
    thermal.stage = 1;
    if (!Float.isNaN(thermal.centerEast) && !Float.isNaN(thermal.centerNorth)) {
      thermal.centerEast = AppHelpers.mapRange(targetA, thermal.centerEast, smooth, thermal.centerEast);
      thermal.centerNorth = AppHelpers.mapRange(targetB, thermal.centerNorth, smooth, thermal.centerNorth);
    } else {
      thermal.centerEast = targetA;
      thermal.centerNorth = targetB;
    }
    thermal.latitude = sample.latitude;
    thermal.longitude = sample.longitude;
    thermal.vario = sample.gpsAltitude;
    thermal.heading = AngleMath.bearingDeg(sample.groundVelocityNorth - thermal.centerNorth, sample.groundVelocityEast - thermal.centerEast);
    candidate = null;
    pendingTurn = null;
    return true;
  }

  /**
   * Applies the law of cosines to the triangle formed by the two radii and the distance between
   * the velocity points, and returns how far the crossing angle is from 90 degrees. Radii 3 and 4
   * with points 5 apart cross at 90 degrees and give 0. NaN means the circles do not meet.
   */
  public final float angleBetween(float firstRadius, FlightSample firstSample, float secondRadius, FlightSample secondSample) {
    float deltaA = firstSample.groundVelocityEast - secondSample.groundVelocityEast;
    float deltaB = firstSample.groundVelocityNorth - secondSample.groundVelocityNorth;
    float lawOfCosines = secondRadius * secondRadius + (firstRadius * firstRadius + -(deltaB * deltaB + deltaA * deltaA));
    float denominator = firstRadius * 2.0f * secondRadius;

    if (Math.abs(lawOfCosines) > Math.abs(denominator)) {
      return Float.NaN;
    }

    return Math.abs(90.0f - (float) Math.toDegrees(Math.acos(lawOfCosines / denominator)));
  }

  /**
   * True while a centre exists and was last stamped within windowMs of the given time.
   */
  public final boolean hasRecentThermal(long sampleTimeMs) {
    return !Float.isNaN(thermal.centerEast)
        && !Float.isNaN(thermal.centerNorth)
        && (sampleTimeMs - thermal.timeMs) <= windowMs;
  }

  /**
   * Compares GPS altitudes, and the limit is inclusive.
   */
  public final boolean sameClimbBand(FlightSample leftSample, FlightSample rightSample) {
    return Math.abs(leftSample.gpsAltitude - rightSample.gpsAltitude) <= maxBandDelta;
  }

  /**
   * Returns true only when the velocity points are strictly more than the square root of minDistSq
   * apart.
   */
  public final boolean isNear(FlightSample leftSample, FlightSample rightSample) {
    float deltaA = leftSample.groundVelocityEast - rightSample.groundVelocityEast;
    float deltaB = leftSample.groundVelocityNorth - rightSample.groundVelocityNorth;
    return deltaB * deltaB + deltaA * deltaA > minDistSq;
  }

  /**
   * Sets stage 1 and blends the point into the existing centre through mapRange with weight
   * smooth; a NaN centre is replaced outright. Position and altitude come from the sample, and the
   * heading comes from the offset of the sample's velocity point from the new centre.
   */
  public final void applyCenter(FlightSample sample, Point2 point, float smooth) {
    thermal.stage = 1;
    if (!Float.isNaN(thermal.centerEast) && !Float.isNaN(thermal.centerNorth)) {
      thermal.centerEast = AppHelpers.mapRange(point.x, thermal.centerEast, smooth, thermal.centerEast);
      thermal.centerNorth = AppHelpers.mapRange(point.y, thermal.centerNorth, smooth, thermal.centerNorth);
    } else {
      thermal.centerEast = point.x;
      thermal.centerNorth = point.y;
    }
    thermal.latitude = sample.latitude;
    thermal.longitude = sample.longitude;
    thermal.vario = sample.gpsAltitude;
    thermal.heading = AngleMath.bearingDeg(sample.groundVelocityNorth - thermal.centerNorth, sample.groundVelocityEast - thermal.centerEast);
  }
}
