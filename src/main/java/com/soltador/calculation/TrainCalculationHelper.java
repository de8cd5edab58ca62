package com.soltador.calculation;

/**
 * Helper class of train (dynamic) calculation
 *
 *
 */
@Deprecated
public class TrainCalculationHelper {
	

	/**
	 * Rotate the point around the point "center"
	 * @param point the point to rotate
	 * @param center the point around which we rotate 
	 * @param angleX rotation around Y (no move)
	 * @param angleY rotation around X (no move)
	 */
	protected void rotateAround(Point3d point, Point3d center, double angleX, double angleY) {
		// Turns in the x-z plane about center; y is kept.
		if (!Double.isNaN(angleX)) {
		  double x =  center.x + Math.cos(angleX) * (point.x - center.x) + Math.sin(angleX) * (point.z - center.z);
		  double y = point.y;
		  double z = center.z - Math.sin(angleX) * (point.x - center.x) + Math.cos(angleX) * (point.z - center.z);
		  point.set(x, y, z);
		}
		// Uses the point after the first turn; turns in the y-z plane about center, x is kept.
		if (!Double.isNaN(angleY)) {
		  double x = point.x;
		  double y = center.y + Math.cos(angleY) * (point.y - center.y) + Math.sin(angleY) * (point.z - center.z);
		  double z = center.z - Math.sin(angleY) * (point.y - center.y) + Math.cos(angleY) * (point.z - center.z);
		  point.set(x, y, z);
		}
		// A NaN angle marks that axis as unknown by making the coordinate NaN, not by leaving it
		// as it was.
		if (Double.isNaN(angleX)) {
			  double x = Double.NaN;
			  double y = point.y;
			  double z = point.z;
			  point.set(x, y, z);
		}
		if (Double.isNaN(angleY)) {
			  double x = point.x;
			  double y = Double.NaN;
			  double z = point.z;
			  point.set(x, y, z);
		}

	}

	/**
	 * Puts the point at the reference plus the offsets in x and y; the point's earlier coordinates
	 * are dropped.
	 */
	protected void shift(Point3d rotatedUnclampedStationaryPoint,
			                  Point3d referenceStationary,
							  double stationaryOfsX,
							  double stationaryOfsY) {
		  double x = referenceStationary.x + stationaryOfsX;
		  double y = referenceStationary.y + stationaryOfsY;
		  double z = referenceStationary.z;
		  rotatedUnclampedStationaryPoint.set(x, y, z);

	}

	/**
	 * Updates the OffsetData parameter of a shaft.
	 * @param data
	 * @param nextStationaryPoint
	 * @param nextMovablePoint
	 * @param moving
	 */
	protected void updateAngleAndOffset(OffsetData data, Point3d nextStationaryPoint, Point3d nextMovablePoint, boolean moving) {
		// Offsets are the stationary point's x and y.
		data.horizontalOffset = nextStationaryPoint.x;
		data.verticalOffset = nextStationaryPoint.y;
		// The direction of the vector flips with moving, which changes the sign of the angles.
		if (moving) {
		  data.horizontalAngle = Math.atan2((nextMovablePoint.x - nextStationaryPoint.x), nextMovablePoint.z - nextStationaryPoint.z);
		  data.verticalAngle = Math.atan2((nextMovablePoint.y - nextStationaryPoint.y), nextMovablePoint.z - nextStationaryPoint.z);
		} else {
		  data.horizontalAngle = Math.atan2((nextStationaryPoint.x - nextMovablePoint.x), nextStationaryPoint.z - nextMovablePoint.z);
		  data.verticalAngle = Math.atan2((nextStationaryPoint.y - nextMovablePoint.y), nextStationaryPoint.z - nextMovablePoint.z);
			
		}
		
	}

}
