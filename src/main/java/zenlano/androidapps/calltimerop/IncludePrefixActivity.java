/*
 * Screen for maintaining prefixes in ExcludedNumbersDb, the helper whose getPrefixes
 * ContactFilterService treats as blocking prefixes. The activity hosts IncludePrefixFrag, which
 * shows the "wild_char" column through IncludePrefixLoader, registered as loader 0 with the
 * activity's LoaderManager. The rows appear in a multiple-choice list with add, delete-checked and
 * remove-all buttons. Every button writes through a freshly opened ExcludedNumbersDb and closes
 * it, then calls reloadList so the loader requeries and onLoadFinished swaps the new cursor into
 * the adapter.
 */
package zenlano.androidapps.calltimerop;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import zenlano.androidapps.calltimerop.db.ExcludedNumbersDb;
import zenlano.androidapps.calltimerop.db.IncludePrefixLoader;

import java.util.ArrayList;
import java.util.Collection;

public class IncludePrefixActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle(R.string.frag_wildcard_title);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new IncludePrefixFrag())
				.commit();
	}
	
	public static class IncludePrefixFrag extends ListFragment implements LoaderManager.LoaderCallbacks{
		
		SimpleCursorAdapter adapter=null;
		
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Built with a null cursor and binding "wild_char" to text1; it stays empty until the
			// loader's first result arrives.
			adapter = new SimpleCursorAdapter(getActivity()
					.getApplicationContext(),
					android.R.layout.simple_list_item_multiple_choice, null,
					new String[] { "wild_char" },
					new int[] { android.R.id.text1 }, 0);

			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			setListAdapter(adapter);
			// Loader id 0 on the activity's LoaderManager. reloadList looks it up there, so both
			// must use the same manager and id.
			getActivity().getLoaderManager().initLoader(0, null, this);
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View view = inflater.inflate(R.layout.maintain_wildchar, null);
			
			Button addCharBtn=(Button) view.findViewById(R.id.addWCbtn);
			Button deleteCharBtn=(Button) view.findViewById(R.id.deleteWildcharEntry);
			Button removeAllBtn=(Button) view.findViewById(R.id.removeAllWC);
			final EditText wildCharText=(EditText) view.findViewById(R.id.wildCharTxt);
			
			// add wild char to database
			addCharBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String prefix=wildCharText.getText().toString();
					// Cleared first, so the field empties even if the text is rejected. Only an
					// empty string is rejected, so spaces alone are saved.
					wildCharText.getText().clear();
					
					if (TextUtils.isEmpty(prefix))
						return;
					ExcludedNumbersDb db = new ExcludedNumbersDb(getActivity()
							.getApplicationContext());
					db.open();
					// A duplicate prefix is refused with a toast instead of being inserted; the
					// list reloads in both cases.
					if (!db.contains(prefix)) {
						db.insert(prefix);
						
						Toast insertedToast = Toast.makeText(getActivity()
								.getApplicationContext(),
								prefix
										+ " "
										+ getActivity().getString(
												R.string.frag_contact_filter_toast_inserted),
								Toast.LENGTH_SHORT);
						insertedToast.setGravity(Gravity.CENTER, 0, 0);
						insertedToast.show();

					} else {
						Toast existsToast = Toast.makeText(getActivity()
								.getApplicationContext(),
								prefix
										+ " "
										+ getActivity().getString(
												R.string.frag_contact_filter_toast_aleady_inserted),
								Toast.LENGTH_SHORT);
						existsToast.setGravity(Gravity.CENTER, 0, 0);
						existsToast.show();
					}
					db.close();
					
					reloadList();
				}
			});
			
			removeAllBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ExcludedNumbersDb db = new ExcludedNumbersDb(getActivity()
							.getApplicationContext());
					db.open();
					// Empties the whole prefix store immediately, without asking.
					db.deleteAll();
					db.close();
					reloadList();
				}
			});
			
			deleteCharBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteChecked(v);
				}
			});
						
			return view;
		}
		
		
		public void reloadList(){
			// Requires initLoader to have run; onContentChanged on the started loader triggers a
			// fresh load.
			getActivity().getLoaderManager().getLoader(0).onContentChanged();
		}
		
		public void deleteChecked(View view)
		{
			// A cursor adapter has stable ids, so each value is a row's _id, and these are the ids
			// handed to delete.
			long[] checked = getListView().getCheckItemIds();
	        if (checked.length<1) return;

	        Collection<Long> ids = new ArrayList<Long>();
	        for (int i=0; i <checked.length; i++) {
	        	ids.add(checked[i]);
	        }
	        
	        if (!ids.isEmpty()) {
	            ExcludedNumbersDb db = new ExcludedNumbersDb(getActivity()
	                    .getApplicationContext());
	            db.open();
	            db.delete(ids);
	            Collection<String> prefixes = db.getPrefixes();
	            for (String prefix : prefixes) {}
	            db.close();
	            reloadList();
	        }
	        // Resets checks because the rows are reloaded and checked positions would otherwise
	        // linger; when nothing was checked, the method returns earlier without reaching this.
	        getListView().clearChoices();
		}
		
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Context c = getActivity().getApplicationContext();
			return new IncludePrefixLoader(c, new ExcludedNumbersDb(c));
		}
		
		public void swapLoadedCursor(Loader<Cursor> loader,Cursor c){
			adapter.swapCursor(c);
		}
		
		
		@Override
		public void onLoadFinished(Loader loader, Object c) {
			// The raw callback interface passes Object; the loader from onCreateLoader yields a
			// Cursor.
			swapLoadedCursor(loader, (Cursor) c);
		}

		@Override
		public void onLoaderReset(Loader loader) {
			// Detaches the cursor on reset so the adapter holds no cursor the loader may be
			// closing.
			adapter.swapCursor(null);
		}
	}

}
