/*
 * Runs xMySqlTest against the database in XJAVA_MYSQL_URL, and the test runs only when that
 * variable is set and non-empty. It first creates the gaga table from the /sql/gaga.sql resource,
 * inserts one row, and checks the printed table name and row. It then drops the table and checks
 * that the output holds an exception line.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Runs xMySqlTest against the MariaDB that .ci/run starts (URL in XJAVA_MYSQL_URL). */
@EnabledIfEnvironmentVariable(named = "XJAVA_MYSQL_URL", matches = ".+")
class xMySqlTestTest {

  /**
   * Captures, in UTF-8, everything the constructor prints, and restores System.out even when the
   * constructor throws.
   */
  static String run(String url) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try {
      new xMySqlTest(url);
    } finally {
      System.setOut(old);
    }
    return buf.toString(StandardCharsets.UTF_8);
  }

  @Test
  void printsCatalogueAndRowsOfGaga() throws Exception {
    String url = System.getenv("XJAVA_MYSQL_URL");
    try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
      // Dropping any leftover table first lets the script create gaga afresh.
      st.execute("DROP TABLE IF EXISTS gaga");
      try (InputStream in = xMySqlTest.class.getResourceAsStream("/sql/gaga.sql")) {
        // Whole lines starting with -- are blanked; then the trailing semicolon is cut, so that
        // the script goes to execute as a single statement.
        String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        st.execute(sql.trim().replaceAll(";$", ""));
      }
      try (PreparedStatement ins = con.prepareStatement("INSERT INTO gaga VALUES (?,?,?,?)")) {
        ins.setString(1, "Anna Muster");
        ins.setString(2, "anna@example.org");
        ins.setString(3, "+41 44 000 00 01");
        ins.setInt(4, 7);
        ins.executeUpdate();
      }
    }
    String out = run(url);
    assertTrue(out.contains("Table name:    gaga"), out);
    // The fields are padded to fixed widths, so the spacing in this string must match the output
    // exactly.
    assertTrue(out.contains("Name: Anna Muster         Email: anna@example.org            Phone: +41 44 000 00 01    ID: 7"), out);

    try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
      st.execute("DROP TABLE gaga");
    }
    assertTrue(run(url).contains("Exception: "), "a database without gaga prints the exception line");
  }
}
