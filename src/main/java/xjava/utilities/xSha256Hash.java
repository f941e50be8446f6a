package xjava.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//===========================================================================
public class xSha256Hash
{
	public static void main(String[] a) throws NoSuchAlgorithmException
	{
		String t = "test string to sha256";

		if(a != null && a.length > 0)
		{
			t = a[0];
		}

		System.out.println(xSha256Hash.sha256(t));
	}
	//-----------------------------------------------------------------------
	static String sha256(String base) throws NoSuchAlgorithmException
	{
		// The standard name "SHA-256" is used, which every Java platform is required to
		// support.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// getBytes uses the platform default charset, so non-ASCII input can hash differently
		// between machines.
		byte[] hash = digest.digest(base.getBytes());
		StringBuffer hexString = new StringBuffer();

		for(int i = 0; i < hash.length; i++)
		{
			// two hex digits per byte, with leading zero
			hexString.append(Integer.toString((hash[i] & 0xff) + 256, 16).substring(1));
		}

		return hexString.toString();
	}
	//-----------------------------------------------------------------------
}
//===========================================================================
