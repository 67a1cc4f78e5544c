/*
 * A home fragment that inherits all of BaseHomeFragment's behaviour and only supplies its own
 * layout resource.
 */
package com.garralia.ui.fragment;

import com.belnorex.privacyvault.R;

public class StartPageFragment extends BaseHomeFragment
{	
	public StartPageFragment()
	{
		super();
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.c_phone_start_page_fragment;
	}
}
