/*
 * Builds a grid of help actions and forwards each tap to the hosting activity through
 * IHelpGridFragmentListener. onAttach captures the activity as the listener, and onCreate creates
 * an empty adapter and reads two resource flags. onCreateView then attaches a one-shot layout
 * listener that fills the adapter from initActionList once the grid has been laid out, and
 * onConfigurationChanged repeats that fill on the next layout pass. A tap looks up the item at the
 * clicked position and runs its execute, which passes the cell's image view to the matching
 * listener method.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

public class HelpGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public static final String TAG = HelpGridFragment.class.getSimpleName();

	/**
	 * Values returned by each item's getType; the connected apps entry alone uses ITEM_TYPE_APPS,
	 * and every other entry built here uses ITEM_TYPE_INSTRUCTION.
	 */
	public static final int ITEM_TYPE_INSTRUCTION = 0;
	public static final int ITEM_TYPE_APPS = 5;
	
	private ExpandingGridView mGridView;
	private HelpAdapter mAdapter;
	
	private IHelpGridFragmentListener mListener;
	
	/**
	 * These defaults are overwritten in onCreate from R.bool resources; false drops the matching
	 * manual entry from the grid.
	 */
	private boolean mShow51Manual = true;
	private boolean mShow71Manual = true;
	
	/*
	 * onAttach() - a callback method, the first to be called after a fragment is created and runs before onCreate()
	 * 
	 * Ensure activity implements associated listener. 
	 */
	@Override  
    public void onAttach(Context context) 
	{
        super.onAttach(context);
        try   
        {  
            // Fails at attach time if the host does not implement the listener, rather than at the
            // first tap; the rethrown exception names the offending context.
            mListener = (IHelpGridFragmentListener)context; 
        }
        catch (ClassCastException e) 
        {  
            throw new ClassCastException(context.toString() + " must implement IHelpGridFragmentListener");  
        }
    }
	
	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		// Created empty; items are added only by the layout listeners in onCreateView and
		// onConfigurationChanged.
		mAdapter = new HelpAdapter(getContext(),0);
		mShow51Manual = getResources().getBoolean(R.bool.show51Manual);
		mShow71Manual = getResources().getBoolean(R.bool.show71Manual);		
	}
	
	/*
	 * onCreateView()
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The same layout LegalFragment inflates, holding the helpGridView grid.
		View rootView = inflater.inflate(R.layout.fragment_help_grid, container, false);
		
		mGridView = (ExpandingGridView)rootView.findViewById(R.id.helpGridView);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setVerticalScrollBarEnabled(false);
		// Fills the adapter after the grid's first global layout, clearing first so a repeated
		// fill never duplicates entries.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					List<HelpItem> actionList = initActionList();
					
					mAdapter.clear();
					mAdapter.addAll(actionList);
					
					// Removing itself makes the listener one-shot; without this every later layout
					// pass would rebuild the list.
					mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		);
		
		return rootView;
	}
	
	/*
	 * onConfigurationChanged()
	 *  
	 *  Re-layout Help Action Items. 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged()");
		
		// Queues the same one-shot refill for the layout pass after the configuration change;
		// mGridView must already exist, so onCreateView has to have run.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				List<HelpItem> actionList = initActionList();
				
				mAdapter.clear();
				mAdapter.addAll(actionList);
				
				mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
	
	/*
	 * onItemClick() - OnClickListener 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		// Get the HelpItem from the array adapter.
		final HelpItem helpItem = mAdapter.getItem(position);
		if (helpItem != null)
		{
			// Execute the HelpItem's call-back.
			helpItem.execute(view);
		}
	}
	
	/*
	 * initActionList()
	 *  
	 */
	private List<HelpItem> initActionList()
	{
		// Builds a fresh list on each call, in grid order: instructions for use, the two optional
		// manuals, connected apps, support link, request support, find a distributor, register
		// product and give feedback. With both flags true that is 9 items; with both false it is
		// 7, and connected apps moves from position 3 to position 1.
		List<HelpItem> actionItems = new ArrayList<HelpItem>();

		// IFU
		actionItems.add(new HelpItem(){
			// Each execute casts the clicked view to GridHelpView, so the grid's cells must be
			// GridHelpView instances; only its image view reaches the listener.
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onIfuSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_app_manual; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			// Header and overlay resources are 0 for every entry built in this method.
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.HelpInstructionsForUseKey; }
			public int getOverlayResource() { return 0; }
		});

		// TKSA 51 IFU
		if (mShow51Manual)
		{
			// Added only when show51Manual is true; otherwise the 71 manual and every later entry
			// shift up one position.
			actionItems.add(new HelpItem(){
				public void execute(View view) 
				{
					View imageView = ((GridHelpView)view).getImageView();
					mListener.onTKSA51ManualSelected(imageView);
				}

				public int getIconResource() { return R.drawable.ic_tksa51_manual; }
				public int getType() { return ITEM_TYPE_INSTRUCTION; }
				public int getHeaderTextResource() { return 0; }
				public int getTitleResource() { return R.string.DeviceNameTksa51Key; }
				public int getOverlayResource() { return 0; }
			});
		}

		// TKSA 71 IFU
		if (mShow71Manual)
		{
			actionItems.add(new HelpItem(){
				public void execute(View view) 
				{
					View imageView = ((GridHelpView)view).getImageView();
					mListener.onTKSA71ManualSelected(imageView);
				}

				public int getIconResource() { return R.drawable.ic_tksa71_manual; }
				public int getType() { return ITEM_TYPE_INSTRUCTION; }
				public int getHeaderTextResource() { return 0; }
				public int getTitleResource() { return R.string.DeviceNameTksa71Key; }
				public int getOverlayResource() { return 0; }
			});
		}
		
		// Connected Apps
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onAppsSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_skf_apps; }
			public int getType() { return ITEM_TYPE_APPS; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.AppListTitleKey; }
			public int getOverlayResource() { return 0; }
		});
		
		// Support Link
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onKnowledgeBaseSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_support_link; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.HelpSupportKey; }
			public int getOverlayResource() { return 0; }
		});
		
		// Request Support
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onRequestSupportSelected(imageView);
			}

			public int getIconResource() { return R.drawable.requestsupportlinkthumbnail; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.HelpRequestSupportKey; }
			public int getOverlayResource() { return 0; }
		});

		// Find a Distributor.
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onFindDistributorSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_find_distributor; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.HelpFindADistributorKey; }
			public int getOverlayResource() { return 0; }
		});

		// Register Product.
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onRegisterSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_register_product; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.HelpRegisterProductKey; }
			public int getOverlayResource() { return 0; }
		});

		// Give Feedback.
		actionItems.add(new HelpItem(){
			public void execute(View view) 
			{
				View imageView = ((GridHelpView)view).getImageView();
				mListener.onGiveFeedbackSelected(imageView);
			}

			public int getIconResource() { return R.drawable.ic_give_feedback; }
			public int getType() { return ITEM_TYPE_INSTRUCTION; }
			public int getHeaderTextResource() { return 0; }
			public int getTitleResource() { return R.string.FeedbackFormKey; }
			public int getOverlayResource() { return 0; }
		});

		return actionItems;
	}

	/*
	 *	IHelpGridFragmentListener - Formalize the callback.
	 */
	public interface IHelpGridFragmentListener
	{
		/*
		 * onIfuSelected()
		 */
		void onIfuSelected(View view);
		
		/*
		 * onTKSA51ManualSelected()
		 */
		void onTKSA51ManualSelected(View view);
		
		/*
		 * onTKSA71ManualSelected()
		 */
		void onTKSA71ManualSelected(View view);
		
		/*
		 * onKnowledgeBaseSelected()
		 */
		void onKnowledgeBaseSelected(View view);
		
		void onRequestSupportSelected(View view);
		
		/**
		 * Not called from this fragment; LegalFragment invokes it through the same host activity.
		 */
		void onLegalSelected(View view);
		
		void onAppsSelected(View view);

		void onFindDistributorSelected(View view);
		
		void onRegisterSelected(View view);
		
		void onGiveFeedbackSelected(View view);

	}
}
