/*
 * Runs the shared place search for a query with no location bias and reports the list, with a
 * success flag, to the handler on the main thread.
 */
package idv.xunqun.navier.http;

import android.os.AsyncTask;

import idv.xunqun.navier.v2.content.Place;

import java.util.ArrayList;

/**
 * Searches places by name, with the search of PlaceSearchTask.
 */
public class SearchPlacesTask extends AsyncTask<Void, Void, ArrayList<Place>> {

	public interface SearchPlacesTaskHandler {
		void onSearchPlacesResult(Boolean result, ArrayList<Place> searchResult);
	}

	private final SearchPlacesTaskHandler mHandler;
	private final String mQuery;

	public SearchPlacesTask(SearchPlacesTaskHandler handler, String query) {
		mHandler = handler;
		mQuery = query;
	}

	@Override
	protected ArrayList<Place> doInBackground(Void... params) {
		return PlaceSearchTask.search(mQuery, null);
	}

	@Override
	protected void onPostExecute(ArrayList<Place> result) {
		// The flag is false only on failure (null). An empty list still counts as success.
		mHandler.onSearchPlacesResult(result != null, result);
	}
}
