/*
 * Corrects longitude/latitude pairs using a table of reference points, each with its own offset,
 * loaded from a comma-separated text stream. openOffsetFile must run first to fill three maps that
 * share one key per reference point; until then both lookups return the input unchanged.
 * getCorrectlnglat finds a near reference point and subtracts its offset, and getErrorlnglat finds
 * one and adds it, so the two apply the same table in opposite directions.
 */
package com.dh.mm.android.utilty.gps;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 根据GPS偏移量记录文件纠正坐标
 */
public class GPSErrorCorrect {
	public static GPSErrorCorrect m_gpsErrorCorrect = null;
	private static byte[] m_instanceLock = new byte[0];

	/**
	 * Non-static inner pair; in this class value1 holds a longitude or longitude offset and value2
	 * a latitude or latitude offset.
	 */
	public class GPSValuePair
	{
		public GPSValuePair(){
		}
		
		public GPSValuePair(double dValue1, double dValue2){
			this.value1 = dValue1;
			this.value2 = dValue2;
		}
		public double value1 = 0.0;
		public double value2 = 0.0;		
	}
	
	private GPSErrorCorrect(){
		m_mapOffsetData = new HashMap<Long, GPSValuePair>();
		m_mapData = new HashMap<Long, GPSValuePair>();
		m_mapAddress = new HashMap<Long, String>();		
	}
	
	/**
	 * Created once on first use; the null check is repeated inside the lock so that two threads
	 * racing here cannot both construct it.
	 */
	public static GPSErrorCorrect instance(){
		if(m_gpsErrorCorrect == null){
			synchronized(m_instanceLock){
				if(m_gpsErrorCorrect == null){
					m_gpsErrorCorrect = new GPSErrorCorrect();
				}
			}
		}
		return m_gpsErrorCorrect;
	}
	
	public synchronized boolean openOffsetFile(InputStream is){
		try {
			// A compressed asset may give less than available() in one read, so read to the end.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int nRead;
			while ((nRead = is.read(buffer)) > 0) {
				data.write(buffer, 0, nRead);
			}
			is.close();
			String strAllGPSInfo = new String(data.toByteArray());
			
			// Each line is read as: field 1 address, fields 2 and 3 reference longitude and
			// latitude, fields 4 and 5 the offset. Lines with fewer than six fields are skipped,
			// and a repeated key overwrites the earlier entry in all three maps.
			String[] arrayGPSInfo = strAllGPSInfo.split("\r\n");
			for(int i=0;i<arrayGPSInfo.length;i++){
				String[] element = arrayGPSInfo[i].split(",");
				if(element.length >= 6){
					long nKeyValue = getMapKey(element[2], element[3]);
					// Double.valueOf throws NumberFormatException on a non-numeric field; it is
					// not caught here, so the maps stay filled only up to that line.
					m_mapOffsetData.put(nKeyValue, new GPSValuePair(Double.valueOf(element[4]),Double.valueOf(element[5])));
					m_mapAddress.put(nKeyValue, element[1]);
					m_mapData.put(nKeyValue, new GPSValuePair(Double.valueOf(element[2]),Double.valueOf(element[3])));
				}
			}
					

		} 		
		catch (FileNotFoundException e1) {			
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public GPSValuePair getCorrectlnglat(double longitude, double latitude){
		GPSValuePair gpsValuePair = new GPSValuePair(longitude,latitude);
		long keyValue = 0;	
		if(m_mapOffsetData.size() != 0){
			double distmp = 0.0;
			double dis = 99999999;
			Iterator<Long> iter = m_mapData.keySet().iterator();
			// Scans reference points in map order and keeps the closest so far, with ties going to
			// the later one. It stops as soon as the best distance from CBdccGeo.distance2pt is
			// 1000 or less, so that first close-enough point wins even if a nearer one follows.
			while(iter.hasNext()){
				long keyCode = iter.next();
				GPSValuePair valuePair = m_mapData.get(keyCode);

				distmp = CBdccGeo.distance2pt(new CBdccGeo(latitude,longitude), new CBdccGeo(valuePair.value2,valuePair.value1));
				if(dis >= distmp){
					dis = distmp;
					keyValue = keyCode;						
				}

				if (dis <= 1000) {
					break;
				}
			}
			
			if(m_mapOffsetData.containsKey(keyValue)){
				GPSValuePair valuePair = m_mapOffsetData.get(keyValue);
				// Subtracting the offset: input 120.0065, 30.006 with offset 0.0065, 0.006 gives
				// 120.0, 30.0.
				gpsValuePair.value1 -= valuePair.value1;
				gpsValuePair.value2 -= valuePair.value2;					
			}
		}
		return gpsValuePair;		
	}

	public GPSValuePair getErrorlnglat(double longitude, double latitude){
		GPSValuePair gpsValuePair = new GPSValuePair(longitude,latitude);
		long keyValue = 0;	
		if(m_mapOffsetData.size() != 0){
			double distmp = 0.0;
			double dis = 99999999;
			Iterator<Long> iter = m_mapData.keySet().iterator();
			while(iter.hasNext()){
				long keyCode = iter.next();
				GPSValuePair valuePair = m_mapData.get(keyCode);

				distmp = CBdccGeo.distance2pt(new CBdccGeo(longitude,latitude), new CBdccGeo(valuePair.value1,valuePair.value2));
				if(dis >= distmp){
					dis = distmp;
					keyValue = keyCode;						
				}
				
				if (dis <= 1000) {
					break;
				}
			}
			
			if(m_mapOffsetData.containsKey(keyValue)){
				GPSValuePair valuePair = m_mapOffsetData.get(keyValue);
				// Adds the offset, the reverse of getCorrectlnglat: 120.0, 30.0 with the same
				// offset gives 120.0065, 30.006.
				gpsValuePair.value1 += valuePair.value1;
				gpsValuePair.value2 += valuePair.value2;							
			}
		}
		return gpsValuePair;		
	}
	
	/**
	 * Scales each coordinate by 1e6, truncates it to int and joins the decimal digits. For
	 * example, 120.5 and 30.25 become 120500000 and 30250000, giving key 12050000030250000.
	 */
	private long getMapKey(String strLongitude,String strLatitude){
		double dLongitude = Double.valueOf(strLongitude);
		double dLatitude = Double.valueOf(strLatitude);
		int nLongitude = (int)(dLongitude*1000000);
		int nLatitude = (int)(dLatitude*1000000);
		return Long.valueOf(String.format("%1$d%2$d", nLongitude,nLatitude));
	}
	
	private Map<Long, GPSValuePair> m_mapOffsetData;	
	private Map<Long, GPSValuePair> m_mapData;
	private Map<Long, String> m_mapAddress;
	
}
