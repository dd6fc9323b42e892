/*
 * Runs a background sync of panel layouts between the local SQLite tables and a remote server,
 * then reports the outcome to a caller-supplied handler. doInBackground calls doMyPanelSync, which
 * reads the synclayout table: if it has rows, it builds a JSON body from them and POSTs it;
 * otherwise it GETs the account's layouts. Either reply goes through localSync, which replaces the
 * layout table with the server's list by calling addMylayout2DB for each entry. A POST answered
 * with status 200 also clears synclayout. Any exception, including a missing reply, becomes a
 * false result passed to onSyncPanelComplete.
 */
package idv.xunqun.navier.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import idv.xunqun.navier.MyDBOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPanelTask extends AsyncTask<Void, Void, Boolean>{

	/**
	 * Callback contract; it receives the Boolean that doInBackground returned, delivered on the UI
	 * thread through onPostExecute.
	 */
	public interface SyncPanelHandler{
		void onSyncPanelComplete(boolean isSuccess);
	}
	
	/** POST parameter name: synctable */
    private static final String POST_KEY = "synctable";

	/**
	 * The same endpoint takes the form-encoded POST body and, with a ?user= query appended, the
	 * GET request.
	 */
	private static final String SYNCLAYOUT_URL = "https://panel-sync.example/synclayout";
	
	private Context mContext;
	private SyncPanelHandler mHandler;
	/**
	 * Account name, sent as "user" both in the POST JSON and in the GET query string.
	 */
	private String mAccount;

	public SyncPanelTask(Context context, SyncPanelHandler handler, String account) {
		super();
		mContext = context;
		mHandler = handler;
		mAccount = account;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Network and parse errors, and a failing query, give false.
		boolean result = true;
        try {
			doMyPanelSync();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The handler is called without a null check, so the constructor's handler argument must
		// be non-null.
		mHandler.onSyncPanelComplete(result);
	}


	/**
     * Sync mylayout information with the server.
     * http method: POST when there are pending local changes, GET otherwise
     */
    @SuppressWarnings("unchecked")
	private void doMyPanelSync() throws Exception {
    	// Each raw HashMap holds sync_state and fingerprint. Rows not marked killed also hold _ID,
    	// layout and timestamp from the layout table; killed rows hold only their own synclayout
    	// _ID.
    	ArrayList<HashMap> upstreamList = new ArrayList<HashMap>(); //upstream
    	// A failed request or reply is thrown once the cursor is closed.
    	Exception failure = null;
    	
        //查看sync layout資料表
        
        String[] columns = { 
				"_ID",
				"layout_id",
				"sync_state",
				"fingerprint"
				};
        // Empty selection, grouping and having clauses select every synclayout row, newest _ID
        // first.
        String selection="";
        String[] selectionArgs={};
        String groupBy="";
        String having="";
        String orderBy="_ID DESC";        
        
		Cursor synclayoutCursor = MyDBOpenHelper.getDb(mContext).query("synclayout", 
				columns, selection, selectionArgs, groupBy, having, orderBy);
		
		//若有資料則上傳確認
		if (synclayoutCursor.getCount() > 0 ) {
			while (synclayoutCursor.moveToNext()) {
				HashMap item = new HashMap();
				
				//同步狀態
				item.put("sync_state", synclayoutCursor.getString(synclayoutCursor.getColumnIndex("sync_state")));
				//指紋
				item.put("fingerprint", synclayoutCursor.getString(synclayoutCursor.getColumnIndex("fingerprint")));
				
				// The comparison ignores case, so "KILLED" and "killed" both take the else branch.
				if (!synclayoutCursor.getString(synclayoutCursor.getColumnIndex("sync_state"))
							.equalsIgnoreCase("killed")) {						
					String[] columns2 = { 
							"_ID",
							"layout",
							"timestamp"
							};
					String selection2="fingerprint=?";
					String[] selectionArgs2={ synclayoutCursor.getString
							(synclayoutCursor.getColumnIndex("fingerprint")) };
					String groupBy2="";
					String having2="";
					String orderBy2="timestamp DESC";        
					// Sorting by timestamp DESC and then calling moveToFirst makes the newest
					// layout with this fingerprint win. If nothing matches, the item gets no _ID,
					// so Integer.parseInt(null) throws in postMyPanelParamOrganize and that entry
					// is left out of the upload.
					Cursor layoutCursor=MyDBOpenHelper.getDb(mContext).query("layout", columns2, 
							selection2, selectionArgs2, groupBy2, having2, orderBy2);
					
					if (layoutCursor.getCount() > 0) {
						layoutCursor.moveToFirst();
						item.put("_ID", layoutCursor.getString(layoutCursor.getColumnIndex("_ID")));						
						item.put("layout", layoutCursor.getString(layoutCursor.getColumnIndex("layout")));
						item.put("timestamp", layoutCursor.getString(layoutCursor.getColumnIndex("timestamp")));
					}
					layoutCursor.close();					
				}
				else {
					item.put("_ID", synclayoutCursor.getString(synclayoutCursor.getColumnIndex("_ID")));
				}
				
				upstreamList.add(item);								
			}
						
			// Building, sending and applying the reply share one try block, so any failure is kept
			// in failure and rethrown only after the cursor is closed, which turns the task result
			// into false.
			try {
				// 組裝同步資料
				String params = postMyPanelParamOrganize(upstreamList);
				Log.d("GAE", "POST: " + params);
				// 發送同步請求
				String results = sentMyPanelHttpPost(params);
				Log.d("GAE", "RECEIVED: " + results);
				if (results == null)
					throw new IOException("No sync reply");
				localSync(results);
			} catch (Exception e) {
				e.printStackTrace();
				failure = e;
			}
			synclayoutCursor.close();
		}
		else {
			// With no pending local rows, the account's full list is fetched with GET and applied
			// through the same localSync path.
			try {
				String results = sentMyPanelHttpGet();
				Log.d("GAE", "RECEIVED: " + results);
				if (results == null)
					throw new IOException("No sync reply");
				localSync(results);
			} catch (Exception e) {
				e.printStackTrace();
				failure = e;
			}			
		}
		synclayoutCursor.close();		
		// Rethrowing here lets doInBackground catch the failure and return false.
		if (failure != null)
			throw failure;
    }

    private String postMyPanelParamOrganize(ArrayList<HashMap> mylayoutList)
			throws JSONException {
    	String myLayoutString;    	
    	JSONObject jsonRoot = new JSONObject();

		
    	// "user" is always set, but "mylayouts" is added only for a non-empty list; doMyPanelSync
    	// calls this only after finding rows, so there the array is present.
    	jsonRoot.put("user", mAccount);
    	// 如果版本陣列內有資料
    	if (mylayoutList.size() > 0 ) {
    		
        	JSONArray jsonArray = new JSONArray();

    		// 將參數寫入JSONARRAY
	        for (int i = 0; i < mylayoutList.size(); i++) {
	        	try {
	        		JSONObject jSubRroot = new JSONObject();
	        		
	        		// For example, a killed item with _ID "7" becomes
	        		// {"sync_state":"killed","id":7,"fingerprint":…}, while other states also
	        		// carry layout and timestamp. A null state or a non-numeric _ID throws inside
	        		// the try, and that entry is skipped.
	        		String state = (String) mylayoutList.get(i).get("sync_state");
	        		jSubRroot.put("sync_state", state);
	        		jSubRroot.put("id", Integer.parseInt((String) mylayoutList.get(i).get("_ID")));
	        		jSubRroot.put("fingerprint", mylayoutList.get(i).get("fingerprint"));

    				if (!state.equalsIgnoreCase("killed")) {
		        		jSubRroot.put("layout", mylayoutList.get(i).get("layout"));
		        		jSubRroot.put("timestamp", mylayoutList.get(i).get("timestamp"));
    				}
	
	        		jsonArray.put(jSubRroot);
	            } catch (Exception e) {
	            	// skip entries that cannot be serialized
	            }
	        }		    
			jsonRoot.put("mylayouts", jsonArray);
    	}
		myLayoutString = jsonRoot.toString();//把JSONObject整個丟進去

		return myLayoutString;
	}
	
	/**
     * http POST method for syncing mylayout
     */
    public String sentMyPanelHttpPost(String strParam) throws Exception {
    	
    	// 送出POST參數的容器
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // 加入修改過的參數, 記得在server要開發check, doPost收參數
        params.add(new BasicNameValuePair(POST_KEY, strParam));
        
        //同上兩行組合，不知道哪個比較好
        BasicHttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(POST_KEY, URLEncoder.encode(strParam, "UTF-8"));
        
        //重複使用HttpClient
        DefaultHttpClient client = GlobalHttpClient.getHttpClient(); 
        
        try {
        	// URL
            HttpPost request = new HttpPost(SYNCLAYOUT_URL);
            // 把參數參數塞進要送出的container
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // 送出
            HttpResponse response = client.execute(request);
            Log.d("GAE", response.getStatusLine().getStatusCode()+"");
            // Only status 200 returns the body. Any other status falls through to return null, and
            // synclayout is left as it was.
            if(response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity());
                Log.d("GAE", strResult);
                
                // 既然http狀態為200，表示server也收的到，並為所相同, 將整個同步Table清除
                MyDBOpenHelper.getDb(mContext).delete("synclayout", "", null);
                return strResult;
            }
        }catch(MalformedURLException exception) {
            exception.printStackTrace();
        } catch (IOException e) {
        	Log.d("mine", e.toString());
			e.printStackTrace();
		}
        // Null means a non-200 status or an IOException, which doMyPanelSync reports as a failure.
        return null;
    }
    
    /**
     * Using GET method send http request.
     */
    private String sentMyPanelHttpGet() throws Exception {
        BufferedReader reader = null;
        HttpGet hGet;
        HttpResponse respond;
        DefaultHttpClient client;
        StringBuffer strBufGet;
        String strResult;
                
        try {
            //傳送的參數 "Param1=A&Param2=B"
            String param = "?user="+URLEncoder.encode(String.valueOf(mAccount), "UTF-8");
            
            //GET method
            client = GlobalHttpClient.getHttpClient(); 
            // The query string is "?user=" followed by the UTF-8 URL-encoded account.
            hGet = new HttpGet(SYNCLAYOUT_URL + param);
            // Locale.toString gives forms such as "en_US", with an underscore.
            hGet.addHeader("Accept-Language", Locale.getDefault().toString());
            Log.d("GAE", "GET: " + SYNCLAYOUT_URL + param);
            
            //Responed from GET method
            respond = client.execute(hGet);
            // The GET path does not check the status code; whatever body comes back is read and
            // handed to localSync.
            reader = new BufferedReader(new InputStreamReader(respond.getEntity().getContent()));
            strBufGet = new StringBuffer("");
            // Each line is re-joined with the platform separator, so the string ends with one
            // trailing separator, which the JSON parser accepts as whitespace.
            String lineSeparator = System.getProperty("line.separator");
            while ((strResult = reader.readLine()) != null) {
                strBufGet.append(strResult + lineSeparator);
            }
            
            reader.close();
            strResult = strBufGet.toString();
            return strResult;
        }catch(MalformedURLException exception) {
            exception.printStackTrace();
        } catch (IOException e) {
        	Log.d("mine", e.toString());
			e.printStackTrace();
		} finally {
            // This runs even when reading fails midway, so a partially read stream is still
            // closed.
            if(reader != null) {
                try {
                    reader.close();
                }catch(IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return null;
    }

    
    /**
     * 根據上傳同步的結果，更新本地端的資訊
     */
    public void localSync(String result) throws JSONException {
		// The reply must contain a "mylayouts" array, or getJSONArray throws JSONException and the
		// task reports false.
		if (result != null) {
			JSONObject rootObject = new JSONObject(result);
			JSONArray mylayoutJSONArray = rootObject
					.getJSONArray("mylayouts");
			// An empty array leaves the layout table untouched; a non-empty one first deletes
			// every layout row and then inserts each server entry in array order.
			if (mylayoutJSONArray.length() > 0) {
				// 把所有的資料都刪掉
				MyDBOpenHelper.getDb(mContext).delete("layout", "",
						new String[0]);				
				// 以結果更新本機
				for (int i = 0; i < mylayoutJSONArray.length(); i++) {
					
					// The cast throws ClassCastException if an element is not an object.
					// Integer.parseInt on "id" throws NumberFormatException for a non-numeric id.
					// Either way the loop stops and the task reports false, with the rows inserted
					// so far kept.
					JSONObject tempJsonObject = (JSONObject) mylayoutJSONArray.get(i);					

					// the server id must be numeric
					Integer.parseInt(tempJsonObject
							.getString("id"));
					String server_fingerprint = tempJsonObject
							.getString("fingerprint");
						
					// insert data
					HashMap item = new HashMap();
					// The server id goes into the map, but addMylayout2DB writes only layout,
					// timestamp and fingerprint, so SQLite assigns each inserted row a new _ID.
					item.put("_ID", tempJsonObject.getString("id"));
					item.put("layout", tempJsonObject.getString("layout"));
					item.put("timestamp", tempJsonObject.getString("timestamp"));
					item.put("fingerprint", server_fingerprint);
					addMylayout2DB(item);
				}
			}
		}
		
	}
    
	private void addMylayout2DB(HashMap item) {
		// 將資訊儲存到DB
		ContentValues cv = new ContentValues();
		cv.put("layout", (String) item.get("layout"));
		cv.put("timestamp",(String) item.get("timestamp") );					
		cv.put("fingerprint", (String) item.get("fingerprint"));
		// Each call inserts one row; a null layout, timestamp or fingerprint is stored as SQL
		// NULL.
		MyDBOpenHelper.getDb(mContext).insert("layout", "", cv);
	}

}
