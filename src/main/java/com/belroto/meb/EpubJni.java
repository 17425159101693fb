/*
 * Returns book text produced by a native library, after deriving short hex check values from
 * stored seeds and the caller's ids and date parts. The constructor stores the key, path and three
 * seeds, and derives checksumSeed once. loadDecodedText then derives a per-call date hash, id hash
 * and combined checksum, passes them all to native loadFile, and reads the returned bytes as
 * UTF-8.
 */
package com.belroto.meb;

import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

public class EpubJni {
	
	private String productKey;
	private String sourcePath;
	private String hashSeedA;   
	private String hashSeedB;

	private String hashSeedC;
	private String checksumSeed;
	
	public native byte[] loadFile(
			String fileName,
			String productKey, 
			String sourcePath, 
			String bookKey, 
			String hashSeedA, 
			String hashSeedB,		
			String hashSeedC, 
			String checksumSeed,
			String userID,
			String ID1, 
			String ID2, 		
			String idHash, 		
			int yyyy,
			int mm,
			int dd,
			int hr,
			int cdt,
			String checksumDateHash, 
			String checksum,
			String textFile);
	
	static {
        // Loads the epub-jni native library once, at class initialisation, so that loadFile can be
        // bound.
        System.loadLibrary("epub-jni");
    }

	public EpubJni(String productKey, String sourcePath, String hashSeedA, String hashSeedB, String hashSeedC) {
		this.productKey = productKey;
		this.sourcePath = sourcePath;
        this.hashSeedA = hashSeedA;
        this.hashSeedB = hashSeedB;
        this.hashSeedC = hashSeedC;
        
		String temp1 = md5Prefix(hashSeedA); 
		String temp2 = md5Prefix(hashSeedB); 
		String temp3 = md5Prefix(hashSeedC); 
		// Adds the first five hex digits of each seed's MD5 and keeps at most four hex characters
		// of the sum. For example, prefixes 00010, 00020 and 00030 sum to 0x60, giving 60.
		this.checksumSeed = Integer.toHexString( Integer.parseInt(temp1.substring(0, 5),16)
				                   				+Integer.parseInt(temp2.substring(0, 5),16)
				                   				+Integer.parseInt(temp3.substring(0, 5),16)
				                         );
		if (checksumSeed.length() > 4) {
			checksumSeed = checksumSeed.substring(0, 4 );
		}
		
	}	

	/**
	 * Hex MD5 of text; null and empty input are both hashed as the word null, so they give the
	 * same result.
	 */
	private static String md5Prefix(String text) {
		String md5 = null;
		if (text == null ||"".equals(text) ) {
			text = "null";
		}
		  
		MD5 md = new MD5();
		try {
		  md.Update(text, null);
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
		md5 = md.asHex();
		return md5;
	}
	
	public final String loadDecodedText(
			String fileName, 
			String bookKey, 
			String userID, 
			String ID1, 
			String ID2, 
			int yyyy,
			int mm,
			int dd,
			int hr) {
		String result = null;
		byte[] bytearray = null;
		
		ByteOrder byteOrder = ByteOrder.nativeOrder();
		new StringBuilder("ByteOrder: ").append(byteOrder.toString());
		GlobalVariables.stubHookN();
		
		int cdt;
		// For example, yyyy 30, mm 5, dd 10, hr 14 give 25*10000 + 4 = 250004. When hr is below
		// dd, the second term is negative.
		cdt = Math.abs((yyyy - mm)%10000)*10000 + ((hr - dd)%10000);
		
		String dateHash;
		dateHash = md5Prefix("date-"+cdt);
		if (dateHash.length() > 4) {
			dateHash = dateHash.substring(0, 4);
		}

		String idHash = null;
		idHash= "meb-"+ID1+ID2+userID;
		
		idHash = md5Prefix(idHash);
		if (idHash.length() > 4) {
			idHash = idHash.substring(0, 4);
		}

		long a,b,c;
		int temp;
		
		a = Integer.parseInt(checksumSeed,16);
		b = Integer.parseInt(dateHash,16);
		c = Integer.parseInt(idHash,16);
		// The checksum is the integer mean of three values of at most four hex digits each, so
		// their sum fits in an int.
		temp = (int)(a + b + c)/3;
		String checksum =  Integer.toHexString(temp);
		
		
		try {
			bytearray = loadFile(fileName, productKey, sourcePath, bookKey, hashSeedA, hashSeedB, hashSeedC, checksumSeed, userID, ID1, ID2, idHash, yyyy, mm, dd, hr, cdt, dateHash, checksum, fileName+".txt");
			new StringBuilder("get result from native ").append(bytearray.length).append(" bytes");
			GlobalVariables.stubHookN();
			
			result = new String(bytearray,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
}
