/*
 * Describes one installed provider from its folder under the app data directory. The constructor
 * reads description.txt once into memory, and each getter pulls one tagged section out of that
 * text with a non-greedy regex. The list getters split their section on "|" and return null when
 * the tag is absent; the text getters return an empty string. getProviderIcon decodes icon.png
 * from the same folder.
 */
package com.rentero.balance;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class deprecated_JSProvidersAPI
{
	Context mContext;
	String Name;
	String Descript;
	
	public deprecated_JSProvidersAPI(Context context, String providerName)
	{
		mContext = context;

		FileInputStream fIn = null;
		
		try
		{
			this.Name = providerName;
			
			File file = new File(getFullProviderPath(providerName) + "/description.txt");
	        fIn = new FileInputStream(file);
	        // available() is taken as the whole file size and a single read fills the buffer; the
	        // bytes are decoded with the platform default charset.
	        int size = fIn.available();
	        byte[] buffer = new byte[size];
	        fIn.read(buffer);
	        this.Descript = new String(buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// fIn is still null when opening failed, and that case ends in the catch below.
				fIn.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The folder is dataDir/providers/ followed by the provider name; nothing here checks that it
	 * exists.
	 */
	public String getFullProviderPath(String providerName)
	{
		return (mContext.getApplicationInfo().dataDir + "/providers/" + providerName);
	}
	
	public Drawable getProviderIcon(String providerName)
	{
		Drawable d = null;
		
		try
		{
			String path = getFullProviderPath(providerName);
			// createFromPath gives null for a missing or undecodable file, and that null is
			// returned as it is.
			d = Drawable.createFromPath(path + "/icon.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return d;
	}
    
    public String getProviderName()
    {
    	return Name;
    }
    
	public String getProviderFriendlyName()
	{
		String name = "";
		
		try
		{
			// [\s\S]*? spans line breaks and stops at the first closing tag, so only the first
			// Name block counts; a missing description makes the matcher throw and leaves "".
			Pattern pattern = Pattern.compile("<Name>([\\s\\S]*?)</Name>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				name = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return name;
	}
	
	public String getProviderVersion()
	{
		String val = "";
		
		try
		{
			Pattern pattern = Pattern.compile("<Version>([\\s\\S]*?)</Version>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				val = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}
	
	public String getProviderHistory()
	{
		String val = "";
		
		try
		{
			Pattern pattern = Pattern.compile("<History>([\\s\\S]*?)</History>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				val = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}
	
	public String getProviderDescription()
	{
		String val = "";
		
		try
		{
			Pattern pattern = Pattern.compile("<Description>([\\s\\S]*?)</Description>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				val = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}

	public String getProviderAuthor()
	{
		String val = "";
		
		try
		{
			Pattern pattern = Pattern.compile("<Author>([\\s\\S]*?)</Author>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				val = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}
	
	public String getProviderAuthorMail()
	{
		String val = "";
		
		try
		{
			Pattern pattern = Pattern.compile("<Mail>([\\s\\S]*?)</Mail>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				val = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return val;
	}
    
	/**
	 * providerName is not used; the list always comes from the description loaded by the
	 * constructor, e.g. a BalancesNames section of "Main|Bonus" gives {"Main", "Bonus"}.
	 */
	public String[] getProviderBalances(String providerName)
	{
		String[] balancesArray = null;
		
		try
		{
			Pattern pattern = Pattern.compile("<BalancesNames>([\\s\\S]*?)</BalancesNames>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				balancesArray = m.group(1).split("\\|");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return balancesArray;
	}

	public String[] getProviderRegions()
	{
		String[] regionsArray = null;
		
		try
		{
			Pattern pattern = Pattern.compile("<RegionNames>([\\s\\S]*?)</RegionNames>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				regionsArray = m.group(1).split("\\|");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return regionsArray;
	}
	
	/**
	 * Parsed the same way as getProviderRegions, but from the RegionVars section.
	 */
	public String[] getProviderRegionsValues()
	{
		String[] regionsArray = null;
		
		try
		{
			Pattern pattern = Pattern.compile("<RegionVars>([\\s\\S]*?)</RegionVars>");
			Matcher m = pattern.matcher(Descript);

			if (m.find()) 
			{
				regionsArray = m.group(1).split("\\|");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return regionsArray;
	}
}
