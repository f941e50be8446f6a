/*
 * Connects to the database at a JDBC URL, prints the name, type, schema and catalog of every table
 * the metadata reports, then prints each row of the table gaga. Any exception along the way is
 * caught and printed, so the run ends quietly instead of rethrowing.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class xMySqlTest {

public xMySqlTest(String dbName)
{
	try
	{
		Class.forName("org.gjt.mm.mysql.Driver");
		Connection con = DriverManager.getConnection(dbName);
		DatabaseMetaData dma = con.getMetaData();
		ResultSet tab = dma.getTables("","","",null);
		while (tab.next())
		{
			System.out.println("Table name:    "+tab.getString("TABLE_NAME"));
			System.out.println("Table type:    "+tab.getString("TABLE_TYPE"));
			System.out.println("Table scheme:  "+tab.getString("TABLE_SCHEM"));
			System.out.println("Table catalog: "+tab.getString("TABLE_CAT"));
		}
		Statement st = con.createStatement();
		String spanner = "                                ";
		ResultSet set = st.executeQuery("select * from gaga");
		while (set.next())
		{
			// Appending 32 spaces before substring keeps short values from throwing and pads them,
			// so name fills exactly 16 columns and email 24; longer values are cut.
			System.out.println("Name: "+(set.getString("name")+spanner).substring(0,16)+"    Email: "+(set.getString("email")+spanner).substring(0,24)+"    Phone: "+set.getString("phone_number")+"    ID: "+set.getInt("ID"));
		}
	}
	catch (Exception e)
	{
		System.out.println("Exception: "+e);
	}
}

public static void main(String argv[])
{
	System.out.println("Dies ist der ACCESS-Tester");
    String dbName = "jdbc:mysql://db-host.example/test";
    // The first command-line argument, if given, replaces the default URL.
    if (argv.length > 0) dbName = argv[0];
    new xMySqlTest(dbName);
}

}
