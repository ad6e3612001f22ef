/*
 * A dialog for picking one address level (sido, gugun or dong) from table CM301 in the local
 * SQLite file MDBS.db. newInstance stores the two parent codes as arguments. onCreateView decides
 * which level to query from which codes are empty, fills the parallel codes and names lists, and
 * shows the names in a grid. Tapping a cell sends the code and name at that position to the target
 * fragment through onActivityResult with RESULT_OK, then dismisses the dialog.
 */
package org.dalnoza.app.disastersafety.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import address.AddressGridAdapter;
import address.DongItem;
import address.GuItem;
import address.SidoItem;

import java.util.ArrayList;

import kr.go.nema.disasteralert_new.R;

public class AddressDialogFragment extends DialogFragment {

	/**
	 * Both fields are set from the arguments in onCreateView. getGuList reads this.sido, not its
	 * parameter, when it decides to replace names.
	 */
	public String sido;
	public String gugun;
	
	/**
	 * These lists run in parallel: index i in codes, index i in names and grid position i all
	 * describe the same entry.
	 */
	public ArrayList codes = new ArrayList();
	public ArrayList names = new ArrayList();
	/**
	 * openOrCreateDatabase makes an empty file if none exists. The query then raises
	 * SQLiteException (no such table), which is caught, and the picker shows an empty grid.
	 */
	public static String databaseName = "MDBS.db";
	
	/**
	 * Callers pass "" for a level that has not been chosen. onCreateView tests with "".equals, so
	 * a null code counts as chosen rather than empty.
	 */
	public static AddressDialogFragment newInstance(
            String sido, String gugun) {
		AddressDialogFragment f = new AddressDialogFragment();

        Bundle args = new Bundle();
        args.putString("sido", sido);
        args.putString("gugun", gugun);   
        f.setArguments(args);

        return f;
    }	
	
	/**
	 * Returns the distinct (SI_CD, SI_NM) pairs in code order. The list is empty when there are no
	 * rows or when one of the caught exceptions occurs.
	 */
	public ArrayList getSidoList()//시도  정보  
	{
	    ArrayList SidoInfoList = new ArrayList();
		SQLiteDatabase db = null;
		
		Cursor cur = null; 

		StringBuilder sQuery = new StringBuilder();
		try{
			    db = getActivity().openOrCreateDatabase(databaseName,
				       Context.MODE_PRIVATE,
				       null);
				      
				    sQuery.append("SELECT T.* FROM ");
				    sQuery.append("(");
				    sQuery.append("SELECT  SI_CD, SI_NM ");
				    sQuery.append("FROM CM301 ");
				    sQuery.append("GROUP BY  SI_CD, SI_NM");		    
				    sQuery.append(") T ");
				    sQuery.append("ORDER BY T.SI_CD ASC");  
				     cur =db.rawQuery(sQuery.toString(), null) ; 	     
				     // The do-while reads the current row before calling moveToNext. The zero-row
				     // case has to be split off first, because getString on an empty cursor would
				     // throw.
				     cur.moveToFirst();
				    if(cur.getCount()==0){
				    	cur.close();
				    	db.close();
				    }else{
				    	do{
				    		SidoItem sidoInfo = new SidoItem();
				    		sidoInfo.setCode(cur.getString(0));
				    		sidoInfo.setName(cur.getString(1));
				    		SidoInfoList.add(sidoInfo);
				    	}while(cur.moveToNext());
				    	cur.close();

				
					    db.close();//---db를 close 한다.	    
					}		
		}catch (IllegalArgumentException e)
	    {
			Log.e("AddressDialogFragment","sido_Search - IllegalArgumentException");
    	}
	    catch (SQLiteException e)
	    {
	    	Log.e("AddressDialogFragment","sido_Search - SQLiteException");
	    } 
		return SidoInfoList;
	}

	/**
	 * Returns the distinct gugun code/name pairs for the given sido. The sido is bound through the
	 * ? placeholder, not concatenated into the SQL.
	 */
	public ArrayList getGuList(String sido)//구군 정보 
	{
	    ArrayList AreaInfoList = new ArrayList();
		SQLiteDatabase db = null; //db 변수 생성 	
		Cursor cur = null; 

		StringBuilder sQuery = new StringBuilder();
		try{
			    db = getActivity().openOrCreateDatabase(databaseName,
				       Context.MODE_PRIVATE,
				       null);
				    sQuery.append("SELECT * FROM ");		    
				    sQuery.append(" (");
				    sQuery.append("SELECT GU_CD, GU_NM ");
				    sQuery.append("FROM CM301 ");
				    sQuery.append("WHERE SI_CD = ?");
				    sQuery.append(" GROUP BY  GU_CD, GU_NM");    
				    sQuery.append(") T ");
				    sQuery.append(" ORDER BY T.GU_CD ASC");   
				     cur =db.rawQuery(sQuery.toString(), new String[]{sido}) ; 
				     cur.moveToFirst();
				    if(cur.getCount()==0){
				    	cur.close();
				    	db.close();
				    }else{
				    	do{
				    		GuItem guInfo = new GuItem();
				    		guInfo.setCode(cur.getString(0));	
				    		// When the field sido equals "36", every row keeps its own code but
				    		// gets the same fixed name. The grid then shows that one name in each
				    		// cell.
				    		if("36".equals(this.sido))
				    		{
				    			guInfo.setName("세종특별자치시");
				    		}
				    		else
				    		{
					    		guInfo.setName(cur.getString(1));
				    		}
				    		AreaInfoList.add(guInfo);
				    	}while(cur.moveToNext());
				    	cur.close();

					    db.close();//---db를 close 한다	    
					}		
		}catch (IllegalArgumentException e)
	    {
			Log.e("AddressDialogFragment","sido_Search - IllegalArgumentException");
    	}
	    catch (SQLiteException e)
	    {
	    	Log.e("AddressDialogFragment","sido_Search - SQLiteException");
	    }
		return AreaInfoList;
	}
	
	/**
	 * The inner select gathers the gugun codes in this sido that start with the first two
	 * characters of gugun. For example, gugun "4113" gives the pattern '41%', so the query returns
	 * the dongs of every gugun in the sido whose code begins with "41".
	 */
	public ArrayList getDongList(String sido, String gugun)//읍면동 정보 조회  
	{
	    ArrayList DongInfoList = new ArrayList();
		SQLiteDatabase db = null; //db 변수 생성 	
		Cursor cur = null;  	
		StringBuilder sQuery = new StringBuilder();
		try{
			    db = getActivity().openOrCreateDatabase(databaseName,
				       Context.MODE_PRIVATE,
				       null);
				    sQuery.append("SELECT * FROM ");		    
				    sQuery.append("(");
				    sQuery.append("SELECT DONG_CD, DONG_NM ");
				    sQuery.append("FROM CM301 ");
				    sQuery.append("WHERE SI_CD = ?");
				    sQuery.append(" AND GU_CD IN (");
				    sQuery.append("SELECT GU_CD FROM CM301  ");
				    sQuery.append("WHERE SI_CD = ?");
				    sQuery.append(" AND GU_CD LIKE SUBSTR(?, 1, 2) || '%' GROUP BY GU_CD");
				    sQuery.append(") GROUP BY DONG_CD, DONG_NM");
				    sQuery.append(") T ");
				    sQuery.append(" ORDER BY T.DONG_CD ASC");  
				    
				     // The bound values fill the three ? marks in order: the outer SI_CD, the
				     // inner SI_CD, then the SUBSTR source.
				     cur =db.rawQuery(sQuery.toString(), new String[]{sido, sido, gugun}) ;
				     cur.moveToFirst();
				    if(cur.getCount()==0){
				    	cur.close();
				    	db.close();
				    }else{
				    	do{
				    		DongItem dongInfo = new DongItem();
				    		dongInfo.setCode(cur.getString(0));
				    		dongInfo.setName(cur.getString(1));			
				    		DongInfoList.add(dongInfo);
				    	}while(cur.moveToNext());
				    	cur.close();

				
					    db.close();//---db를 close 한다	    
					}		
		}catch (IllegalArgumentException e)
	    {
			Log.e("AddressDialogFragment","sido_Search - IllegalArgumentException");
    	}
	    catch (SQLiteException e)
	    {
	    	Log.e("AddressDialogFragment","sido_Search - SQLiteException");
	    }
		
		return DongInfoList;
	}	
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A window feature must be requested before the dialog's content is set, which is why this
		// runs first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// The lists are fields that outlive a view. Without clearing, a recreated view would
		// append a second copy of every entry.
		names.clear();
		codes.clear();
		sido = getArguments().getString("sido");
		gugun = getArguments().getString("gugun");
		
		// no sido chosen: list sido; sido only: list gugun; both: list dong
		if("".equals(sido)){
			ArrayList list = getSidoList();
			for(Object item : list){
				codes.add(((SidoItem)item).getCode());
				names.add(((SidoItem)item).getName());
			}
		}else{
			// The first test is always true inside this else branch. The choice here depends only
			// on whether gugun is empty.
			if(!"".equals(sido) && "".equals(gugun)){
				ArrayList list = getGuList(sido);
				for(Object item : list){
					codes.add(((GuItem)item).getCode());
					names.add(((GuItem)item).getName());
				}
			}else{
				ArrayList list = getDongList(sido, gugun);
				for(Object item : list){
					codes.add(((DongItem)item).getCode());
					names.add(((DongItem)item).getName());
				}
			}
		}
		
	
		View v = inflater.inflate(R.layout.address_dialog, container);	
		
		GridView gridview = v.findViewById(R.id.gridview);
		// The adapter receives only the names. The codes are looked up by position when a cell is
		// tapped.
		gridview.setAdapter(new AddressGridAdapter(getActivity(), (String[])names.toArray(new String[0])));
		
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,long id) {
									
				Intent intent = new Intent().putExtra("cd", (String)codes.get(position)).putExtra("name", (String)names.get(position));				
				// The caller must have called setTargetFragment; otherwise getTargetFragment
				// returns null and this line throws.
				getTargetFragment().onActivityResult(getTargetRequestCode(),Activity.RESULT_OK,intent);
				dismiss();	
			}
		});
		// Back presses and outside touches do not close the dialog, so picking a cell is the only
		// way out that this class provides.
		setCancelable(false);
		return v;
	}

	
	
	
	
	
}
