/*
 * Fetches an ad banner image over HTTP and keeps the trial licence in a record store holding one
 * record of the form key:phone-trial. getLicenseStatus reads that record, or creates it on first
 * run, and decides the status. saveRecord rewrites the record by deleting and recreating the whole
 * store, and resetRecord sets the trial count back to zero. The licence and banner methods catch
 * their own exceptions and append them to the shared log buffer, so a failed download yields a
 * null banner rather than an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//下面代码实现对广告的控制
public final class AdManager {

    private static StringBuffer log = new StringBuffer();

    private static void appendLog(String in_str) {
        log.append(in_str + "\n");
    }

    /**
     * Returns null when the image download throws, after logging it; the link itself is not
     * contacted here.
     */
    private static AdBanner loadAdBanner() {
        AdBanner ad = null;
        String adUrl = "http://click.buzzcity.net/click.php?partnerid=PARTNER_ID";
        String adImageUrl = "http://ads.buzzcity.net/show.php?partnerid=PARTNER_ID";        
        try {
            Image adImg = loadImage(adImageUrl);
            ad = new AdBanner(adUrl, adImg);
        } catch (Exception ex) {
            appendLog(ex.toString());
        }
        return ad;
    }

    //选择广告条
    public static AdBanner selectAd(String in_licenseStatus, int in_adSelect) {
    	// The banner always comes from loadAdBanner, so it is null whenever the download fails.
    	AdBanner ad = null;

        System.getProperty("microedition.platform");
        int adSelect = 0;
        appendLog("adSelect = " + adSelect);
    	ad = loadAdBanner();
    	return ad;
    }
    
    //去掉前两个字符后，把每个字符换算成一位数字
    public static String toDigitString(String phoneNumber)
    {
		char phoneCharArray[];
		// The first two characters are dropped, which is the "LL" prefix of generated keys; a
		// string shorter than two throws StringIndexOutOfBoundsException.
		phoneCharArray = phoneNumber.substring(2).toCharArray();
		int phoneIntArray[] = new int[phoneCharArray.length];
		String phoneLetters = "";
		for (int n = 0; n < phoneCharArray.length; n++)
		{
			// Each character code c becomes c/10 + c%8: 'A' (65) gives 6 + 1 = 7, and 'Z' (90)
			// gives 9 + 2 = 11.
			phoneIntArray[n] = (int)((int)phoneCharArray[n])/10+(int)((int) phoneCharArray[n])%8;
			// Only the last decimal digit is kept, so 11 becomes 1, and "LLAZ" yields "71".
			phoneLetters = phoneLetters + String.valueOf(phoneIntArray[n] - phoneIntArray[n]/10*10); 		
			}
			return phoneLetters;
	}
    
    //检查注册状态
    public static String getLicenseStatus(boolean doTrial) {
    	
    	// Stays the result when a record was just created or holds a real phone value, and also
    	// when an exception cuts the method short.
    	String status = "OK";
    	try
    	{
			byte[] buf = new byte[100];
			RecordStore r = RecordStore.openRecordStore("LinkIt", true);
			// Any count other than exactly one record is treated as a first run, and the store is
			// rebuilt through saveRecord.
			if (r.getNumRecords() != 1)
			{
				char[] keyChars = new char[26];
				char[] keyCharsKey = new char[8];
				for (int i = 0; i < keyChars.length; i++)
				{
					keyChars[i] = (char)(65 + i);
				}
				for (int i = 0; i < keyCharsKey.length; i++)
				{
					// randomInt(0, 25) takes i % 26, so each key letter is one of A–Z.
					keyCharsKey[i] = keyChars[AdManager.randomInt(0, keyChars.length - 1)];
				}
		        String key = "LL" + new String(keyCharsKey);
		        String phoneNumber = "########";
                int trial = 0;
		        // The store must be closed before saveRecord, which deletes it; MIDP will not
		        // delete a record store that is still open.
		        r.closeRecordStore();
		        // A new record starts at trial 1 with the eight-'#' phone value, e.g.
		        // "LLQWERTYUI:########-1".
		        saveRecord(key, phoneNumber, 1);
		        toDigitString(key);
			} else 
			{
				// The record is read into a 100-byte buffer; a longer record throws, and the catch
				// below logs it.
				int len = r.getRecord(1, buf, 0);
                String info = new String(buf, 0, len);
                // The first ':' and the first '-' split the record, so neither character may
                // appear in the key or the phone value.
                int start = info.indexOf(":");
                int end = info.indexOf("-");
                String key = info.substring(0, start);
                String phoneNumber = info.substring(start + 1, end);
                int trial = Integer.parseInt(info.substring(end + 1));
                r.closeRecordStore();
		        // validate license
                if (phoneNumber.equals("########"))
                {
                    if (trial >= 50)
                    {
                        // expire
                        status = key;
                    }
                    // inc trial
                    else if (doTrial)
                    {
                        // Only calls with doTrial true use up a trial; MainCanvas passes false, so
                        // opening the menu reports the key without counting a trial.
                        trial++;
                        saveRecord(key, phoneNumber, trial);
                        status = "TRIAL";
                    }
                    else
                    {
                        status = key;
                    }
                }
                
			}
    	} catch (Exception e)
    	{
			appendLog(e.toString());
    	}
    	return status;
    }
    
    //保存注册记录
    public static void saveRecord(String key, String phoneNumber, int trial)
    {
    	// The whole store is replaced rather than record 1 being updated, so a successful delete
    	// and add leaves just the new record.
    	try
    	{
			String recordName = "LinkIt";
			// Remove Record
			RecordStore r;
			// listRecordStores returns null when the suite owns no stores, which skips the delete
			// on first run.
			if (RecordStore.listRecordStores() != null)
			{
				try
				{
					RecordStore.deleteRecordStore(recordName);
				} catch (Exception ex)
				{
					appendLog(ex.toString());
				}
			}
			// Save Record
			r = RecordStore.openRecordStore("LinkIt", true);
			// For example, key "LLABCDEFGH", the eight-'#' phone value and trial 3 give
			// "LLABCDEFGH:########-3".
			String info = key + ":" + phoneNumber + "-" + trial;
			byte[] data = info.getBytes();
			r.addRecord(data, 0, data.length);
			r.closeRecordStore();
    	} catch (Exception e)
    	{
    		appendLog(e.toString());
    	}
    }

    public static void resetRecord()
    {
    	try
    	{
			byte[] buf = new byte[100];
			RecordStore r = RecordStore.openRecordStore("LinkIt", true);
			if (r.getNumRecords() == 1)
			{
				int len = r.getRecord(1, buf, 0);
				String info = new String(buf, 0, len);
				int start = info.indexOf(":");
				int end = info.indexOf("-");
				String key = info.substring(0, start);
				String phoneNumber = info.substring(start + 1, end);
				int trial = Integer.parseInt(info.substring(end + 1));
				r.closeRecordStore();
				// validate license
				if (phoneNumber.equals("########")) 
				{
					// Zeroing the count gives back the full set of trials; a record with any other
					// phone value is left unchanged.
					trial = 0;
					saveRecord(key, phoneNumber, trial);
				}
			}
    	} catch (Exception e)
    	{
			appendLog(e.toString());
    	}
    }
    
    //WEB载入图片
    private static Image loadImage(String url) throws IOException {
        HttpConnection hc = null;
        DataInputStream dis = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            int status = hc.getResponseCode();
            // A 302 reply is accepted like 200 and its body is decoded as the image; any other
            // code throws.
            if (status != HttpConnection.HTTP_OK && status != HttpConnection.HTTP_MOVED_TEMP) {
                throw new IOException("HTTP Response Code = " + status);
            } else {
                // getLength returns -1 when the reply has no length header, which selects the
                // byte-by-byte branch.
                int len = (int) hc.getLength();
                String type = hc.getType();
                appendLog("loadImage status=" + status + " type=" + type + " len=" + len);
                if (type.equals("image/png")) {
                    ;
                } else if (type.equals("image/jpeg")) {
                    ;
                }
                dis = hc.openDataInputStream();
                if (len > 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = len;
                    while (remaining > 0) {
                        // Each read asks for at most the bytes still owed: for len 2500 it asks
                        // for 1024, 1024 and then 452, and an early end of stream throws
                        // EOFException.
                        int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n < 0) {
                            throw new EOFException();
                        }
                        bos.write(chunk, 0, n);
                        remaining -= n;
                    }
                    byte[] data = bos.toByteArray();
                    return Image.createImage(data, 0, data.length);
                } else {
                    boolean eof = true;
                    int count = 0;
                    byte b = 0;
                    // With no known length the body is capped at 40960 bytes, and whatever was
                    // read by then is decoded.
                    byte[] data = new byte[40960];
                    while (eof && count < data.length) {
                        try {
                            b = dis.readByte();
                        } catch (EOFException e) {
                            eof = false;
                        }
                        if (eof) {
                            data[count++] = b;
                        }
                    }
                    appendLog("count=" + count);
                    return Image.createImage(data, 0, count);
                }
            }
        } finally {
            // The stream and the connection are closed on every exit, including the throwing ones.
            if (dis != null) {
                dis.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
    }

    //随机数
    private static Random random = new Random();
    public static int randomInt(int min, int max) {
        int i = random.nextInt();
        //取绝对值
        if (i < 0) {
            i = -i;
        }
        // For a non-negative i the result lies in 0..max, e.g. i = 10 and max = 3 give 10 % 4 = 2.
        return i % (max + 1);
    }
    
}
