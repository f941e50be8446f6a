package xjava.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class xRotationTest {

  @Test
  // At theta 0 the whole turn about z is returned as psi, from the matrix and from the quaternion.
  void rotationAboutZAloneComesBackAsPsi() {
    // A turn of 30 degrees about z only.
    double a = Math.PI / 6;
    assertArrayEquals(new double[] {a, 0, 0}, xRotation.matrix2Euler(xRotation.euler2Matrix(new double[] {a, 0, 0})), 1e-9);
    assertArrayEquals(new double[] {a, 0, 0}, xRotation.quaternion2Euler(xRotation.euler2Quaternion(new double[] {a, 0, 0})), 1e-9);
    // The identity quaternion, with the scalar first, must give all three angles zero.
    assertArrayEquals(new double[] {0, 0, 0}, xRotation.quaternion2Euler(new double[] {1, 0, 0, 0}), 1e-9);
  }
}
