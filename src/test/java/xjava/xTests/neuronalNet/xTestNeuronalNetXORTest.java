package xjava.xTests.neuronalNet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class xTestNeuronalNetXORTest {

  @Test
  void backPropLearnsXor() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = xTestNeuronalNetXOR.ps;
    xTestNeuronalNetXOR.ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
    try {
      xTestNeuronalNetXOR.main(new String[] {"0"});
    } finally {
      xTestNeuronalNetXOR.ps = old;
    }
    // one line per pattern: "in0  in1: out"
    String[] lines = buf.toString(StandardCharsets.UTF_8).trim().split("\\R");
    assertEquals(4, lines.length);
    for (String line : lines) {
      String[] io = line.split(":");
      String[] in = io[0].trim().split("\\s+");
      int want = (int) Double.parseDouble(in[0]) ^ (int) Double.parseDouble(in[1]);
      assertEquals(want, Double.parseDouble(io[1].trim()), 0.05, line);
    }
  }
}
