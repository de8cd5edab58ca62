/*
 * Shows a one-entry grid holding a legal notice and forwards a tap on it to the hosting activity's
 * onLegalSelected. It reuses the help grid layout and HelpAdapter. The adapter is created empty in
 * onCreate and filled by a one-shot layout listener in onCreateView, and onItemClick runs the
 * tapped item's execute.
 */
package com.soltador.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.soltador.common.R;
import com.soltador.common.adapter.HelpAdapter;
import com.soltador.common.adapter.HelpItem;
import com.soltador.common.view.ExpandingGridView;
import com.soltador.common.view.GridHelpView;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class LegalFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public static final String TAG = "LegalFragment";
	public static final int ITEM_TYPE_LEGAL = 2; 

	private ExpandingGridView mGridView;
	private HelpAdapter mAdapter;
	
	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		// Created empty; the single legal item is added only once the grid has been laid out.
		mAdapter = new HelpAdapter(getActivity(),0);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_help_grid, container, false);
		
		mGridView = (ExpandingGridView)rootView.findViewById(R.id.helpGridView);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setVerticalScrollBarEnabled(false);
    	mGridView.setOnScrollListener(new AbsListView.OnScrollListener() 
    	{
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstvisibleItem, int visibleItemCount, int totalItemCount) 
            {
            }
        });
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					List<HelpItem> actionList = new ArrayList<HelpItem>();

					// Legal notice
					actionList.add(new HelpItem(){
						public void execute(View view) 
						{
							// The host activity is cast at tap time, so one that does not
							// implement HelpGridFragment.IHelpGridFragmentListener fails only here
							// with ClassCastException; the clicked cell must also be a
							// GridHelpView.
							View imageView = ((GridHelpView)view).getImageView();
							((HelpGridFragment.IHelpGridFragmentListener)getActivity()).onLegalSelected(imageView);
						}

						public int getIconResource() { return R.drawable.ic_legal_notice; }
						public int getType() { return ITEM_TYPE_LEGAL; }
						public int getHeaderTextResource() { return 0; }
						public int getTitleResource() { return R.string.HelpLegalKey; }
						public int getOverlayResource() { return 0; }
					});
					
					// Clearing before adding keeps the grid at exactly one entry if this fill runs
					// again.
					mAdapter.clear();
					mAdapter.addAll(actionList);
					
					// One-shot: removed after the first fill so later layout passes leave the
					// adapter untouched.
					mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		);
		
		return rootView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, final View view, int position, long id)
	{
		// The adapter holds a single item, so position 0 is the only one a tap can reach.
		final HelpItem helpItem = (HelpItem)mAdapter.getItem(position);
		helpItem.execute(view);
	}
}
