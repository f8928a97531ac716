/*
 * Hosts one child fragment whose class name comes from the root argument, and exposes its child
 * back stack so the parent can pop it.
 */
package com.seltevo.qosapplication.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seltevo.qosapplication.R;

public class TabRootFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_root, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires arguments with a root class name; without arguments, getArguments() returns
		// null and this call throws.
		initFragment(getArguments().getString("root"));
	}

	/**
	 * Returns true only when a child entry was popped, so the caller can handle back itself
	 * otherwise.
	 */
	public boolean popBackStack() {
		return getChildFragmentManager().popBackStackImmediate();
	}

	private void initFragment(String name) {
		FragmentManager manager = getChildFragmentManager();
		// A child already in the container, such as one the manager restored after recreation, is
		// kept rather than replaced.
		if (manager.findFragmentById(R.id.fragment) != null) {
			return;
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment, Fragment.instantiate(getActivity(), name));
		transaction.commit();
	}

}
