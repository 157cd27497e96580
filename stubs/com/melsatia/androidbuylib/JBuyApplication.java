package com.melsatia.androidbuylib;

import java.util.BitSet;

/**
 * Stand-in for the ad and billing library's JBuyApplication, which is not rebuilt here: there is
 * no market and no ad, and every user flag answers false (unpaid) unless a test's own call sets it.
 */
public class JBuyApplication
{
	private static final Config m_config = new Config();

	public static Config getConfig()
	{
		return m_config;
	}

	public static final class Config
	{
		private final BitSet m_user = new BitSet();

		public void setHasAndroidMarket(boolean bHas)
		{
		}

		public void setHasSamsungMarket(boolean bHas)
		{
		}

		public void setHasAd(boolean bHas)
		{
		}

		public boolean getUser(int index)
		{
			return m_user.get(index);
		}

		/**
		 * For tests only.
		 */
		public void setUser(int index, boolean bSet)
		{
			m_user.set(index, bSet);
		}
	}
}
