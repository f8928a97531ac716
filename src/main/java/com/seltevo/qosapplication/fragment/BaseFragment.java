/*
 * Fragment base class that gives subclasses a public map from string keys to views, for sharing
 * controls.
 */
package com.seltevo.qosapplication.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class BaseFragment extends Fragment {


	//VAR KEY-VALUE CONTROL SHARE
	public HashMap<String, View> mapView = new HashMap<String, View>();

	public BaseFragment() {
		super();
	}
	

	
}
