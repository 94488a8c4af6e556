/*
 * Static entry points for a bridge device's Wi-Fi: scan, connect, disconnect and query the current
 * network, each returned as a Promise from Dmi_jdeferred. AccessPoint decodes TLV-encoded scan
 * data. parseAccessPointsFromTLV wraps the raw bytes in a TLV and builds one AccessPoint for each
 * child element, in order.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.WifiScan;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Bridge extends Dmi_AfiClient
{
	private static final String ACCESS_POINTS_JSON_KEY = "access_points";
	/** TLV Tag of access point object type */
	private static final int TLV_TAG_ACCESS_POINT = 1;
	/** TLV Tag of the ssid value type */
	private static final int TLV_TAG_SSID = 2;
	/** TLV Tag of the rssi value type */
	private static final int TLV_TAG_RSSI = 3;
	/** TLV Tag of the encryption value type of the access point */
	private static final int TLV_TAG_ENCRYPTION = 4;

	public static Promise<WifiScan, DmiException, Void> getConnectedWifi()
	{
		return Dmi_jdeferred.bridgeGetConnectWifiJd();
	}

	public static Promise<DmiStatus, DmiException, Void> wifiConnect( String wlanName, String wlanPassword )
	{
		return Dmi_jdeferred.bridgeWifiConnectJd( wlanName, wlanPassword );
	}

	public static Promise<DmiStatus, DmiException, Void> wifiDisconnect()
	{
		return Dmi_jdeferred.bridgeWifiDisconnectJd();
	}

	public static Promise<WifiScan, DmiException, Void> wifiScan()
	{
		return Dmi_jdeferred.bridgeWifiScanJd();
	}

	/**
	 * One scanned network: name, signal strength, encryption label and the raw encryption code the
	 * label came from.
	 */
	public static class AccessPoint
	{
		public String ssid;
		public int rssi;
		public String encryption;
		public int capabilities;

		public String getSsid()
		{
			return ssid;
		}

		public int getRssi()
		{
			return rssi;
		}

		public String getEncryption()
		{
			return encryption;
		}

		AccessPoint( TLV tlv )
		{
			// Two shapes are accepted. A bare SSID element yields only a name, with the other
			// fields zero or null. Any other tag is read as a container of sub-elements.
			if( tlv.tag == TLV_TAG_SSID )
			{
				ssid = tlv.valueAsString();
				rssi = 0;
				encryption = null;
				capabilities = 0;
			}
			else
			{
				// Sub-elements with unknown tags are skipped, and missing ones leave fields at
				// their defaults: null for ssid and encryption, 0 for rssi and capabilities.
				for( TLV subTlv : tlv.valueAsTLV() )
				{
					if( subTlv.tag == TLV_TAG_SSID )
					{
						ssid = subTlv.valueAsString();
					}
					else if( subTlv.tag == TLV_TAG_RSSI )
					{
						// Narrowing to byte makes the value signed: a raw 200 becomes 200 - 256 =
						// -56.
						rssi = (byte) subTlv.valueAsNumber();
					}
					else if( subTlv.tag == TLV_TAG_ENCRYPTION )
					{
						// Keeps the raw code next to its text label so callers can tell an unknown
						// code apart from a known one.
						capabilities = subTlv.valueAsNumber();
						encryption = lookupCapabilities( capabilities );
					}
				}
			}
		}

		static List<AccessPoint> parseAccessPointsFromTLV( byte[] value )
		{
			List<AccessPoint> accessPoints = new ArrayList<>();

			DanaUtils.i( " ap1: ", DanaUtils.byteArrayToHexString( value ) );
			TLV tlv = new TLV( value );
			// Every child becomes an AccessPoint whatever its tag, and an empty payload gives an
			// empty list.
			for( TLV childTlv : tlv )
			{
				AccessPoint ap = new AccessPoint( childTlv );
				DanaUtils.i( "AccessPoint ssid: ", ap.ssid, ", encr: ", ap.encryption, ", rssi: ", (byte) ap.rssi, ", bytes: ", DanaUtils.byteArrayToHexString( tlv.bytes ) );
				accessPoints.add( ap );
			}

			return accessPoints;
		}

		private String lookupCapabilities( int i )
		{
			String result = "unknown";

			// Only codes 1 to 6 have labels; any other code, such as 0 or 7, stays "unknown".
			switch( i )
			{
				case 1:
					result = "open";
					break;
				case 2:
					result = "wep";
					break;
				case 3:
					result = "wpa psk";
					break;
				case 4:
					result = "wpa2 psk";
					break;
				case 5:
					result = "wpa wpa2 psk";
					break;
				case 6:
					result = "wpa2 enterprise";
					break;
			}

			return result;
		}
	}
}
