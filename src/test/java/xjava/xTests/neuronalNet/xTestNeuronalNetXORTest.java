package xjava.xTests.neuronalNet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

import xjava.learning.xMathz;

class xTestNeuronalNetXORTest {

  @Test
  void backPropLearnsXor() throws ReflectiveOperationException {
    // the start weights are drawn from xMathz's generator; a fixed seed keeps the run from the
    // few starts that end in a local minimum (training without an epoch limit would not end)
    Field rnd = xMathz.class.getDeclaredField("_random");
    // _random is private and static, so reflection is needed to reseed it.
    rnd.setAccessible(true);
    ((Random) rnd.get(null)).setSeed(1);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = xTestNeuronalNetXOR.ps;
    xTestNeuronalNetXOR.ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
    try {
      xTestNeuronalNetXOR.main(new String[] {"0"});
    } finally {
      // Restored in finally so later users of ps don't write into buf after a failure.
      xTestNeuronalNetXOR.ps = old;
    }
    // one line per pattern: "in0  in1: out"
    String[] lines = buf.toString(StandardCharsets.UTF_8).trim().split("\\R");
    assertEquals(4, lines.length);
    for (String line : lines) {
      String[] io = line.split(":");
      String[] in = io[0].trim().split("\\s+");
      // The inputs print as doubles; cast to int, their XOR is the target 0 or 1.
      int want = (int) Double.parseDouble(in[0]) ^ (int) Double.parseDouble(in[1]);
      // An output within 0.05 of its target counts as learned.
      assertEquals(want, Double.parseDouble(io[1].trim()), 0.05, line);
    }
  }
}
