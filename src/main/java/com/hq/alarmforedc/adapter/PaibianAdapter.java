/*
 * Binds a list of maps to rows that each show a number, a time and two coded choices, keyed "no",
 * "pbsj", "pbjpg" and "fbxz". getView inflates a row once, fills its two spinners with fixed
 * choice lists and keeps its views in a ListItemView tag. On every bind it then copies the row's
 * map into those views. Tapping the time opens showTimePickerDialog, which writes the picked time
 * back into the same map, and a long press clears it. The map values must be strings, and the two
 * codes must parse as integers.
 */
package com.hq.alarmforedc.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.hq.alarmforedc.R;
import com.hq.alarmforedc.util.Dictionary;
import com.hq.alarmforedc.util.MyTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PaibianAdapter extends BaseAdapter{
	private LayoutInflater listContainer;
	private List<Map<String,Object>> listItems;//存放Item的List
	private Context context;
	
	/**
	 * The list is kept by reference, not copied, so every "pbsj" write below lands in the caller's
	 * maps.
	 */
	public PaibianAdapter(Context context,List<Map<String,Object>> listItems){
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView listItemView;
		// A recycled row already holds its views and filled spinners in its tag, so inflation,
		// view lookups and list building happen only for new rows.
		if(convertView == null){
			listItemView = new ListItemView();
			//获取list_item布局文件
            convertView = listContainer.inflate(R.layout.list_item_paibian, null);
                        
            //获取控件资源
            listItemView.no = (TextView)convertView.findViewById(R.id.no);
            listItemView.pbsj = (TextView)convertView.findViewById(R.id.pbsj);
            listItemView.pbjpg = (Spinner)convertView.findViewById(R.id.pbjpg);
            // The entry at index n is built with "n" as its first argument, so a stored code such
            // as "3" selects index 3 directly; index 0 is the blank choice.
            List<Dictionary> spinner_pbjpg_list =new ArrayList<Dictionary>();
            spinner_pbjpg_list.add(new Dictionary("0",""));
            spinner_pbjpg_list.add(new Dictionary("1","1=无急迫感(有便意时，觉得不需要去排便)"));
            spinner_pbjpg_list.add(new Dictionary("2","2=稍有急迫(有便意时，希望去排便，但不去也行)"));
            spinner_pbjpg_list.add(new Dictionary("3","3=比较急迫(很想去排便，但可稍微等一等)"));
            spinner_pbjpg_list.add(new Dictionary("4","4=非常急迫(必须立刻去排便，不能等)"));
            ArrayAdapter<Dictionary> adapter_pbjpg = new ArrayAdapter<Dictionary>(context,R.layout.layout_spinner,spinner_pbjpg_list);
            listItemView.pbjpg.setAdapter(adapter_pbjpg);
            
            // Built the same way with codes 0 to 7, where 0 is again the blank choice.
            listItemView.fbxz = (Spinner)convertView.findViewById(R.id.fbxz);
            List<Dictionary> spinner_fbxz_list =new ArrayList<Dictionary>();
            spinner_fbxz_list.add(new Dictionary("0",""));
            spinner_fbxz_list.add(new Dictionary("1","1型：分散的干球粪，如坚果，很难排出"));
            spinner_fbxz_list.add(new Dictionary("2","2型：腊肠状，多块的"));
            spinner_fbxz_list.add(new Dictionary("3","3型：腊肠样，表面有裂缝"));
            spinner_fbxz_list.add(new Dictionary("4","4型：腊肠样或蛇状样，光滑而柔软"));
            spinner_fbxz_list.add(new Dictionary("5","5型：柔软团块，边缘清楚（易排出）"));
            spinner_fbxz_list.add(new Dictionary("6","6型：软片状，边缘毛糙，或糊状"));
            spinner_fbxz_list.add(new Dictionary("7","7型：水样，无固体成分"));
            ArrayAdapter<Dictionary> adapter_fbxz = new ArrayAdapter<Dictionary>(context,R.layout.layout_spinner,spinner_fbxz_list);
            listItemView.fbxz.setAdapter(adapter_fbxz);
            
            convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView)convertView.getTag();
		}
		listItemView.no.setText((String)listItems.get(position).get("no"));
		listItemView.pbsj.setText((String)listItems.get(position).get("pbsj"));
		// Throws NumberFormatException if the stored value is null or not an integer; nothing here
		// writes the spinner choice back into the map (the time is written back when set or cleared).
		listItemView.pbjpg.setSelection(Integer.parseInt((String)listItems.get(position).get("pbjpg")));
		listItemView.fbxz.setSelection(Integer.parseInt((String)listItems.get(position).get("fbxz")));
		
		// Listeners are set on each bind, not only at inflation, so a recycled row's handlers use
		// the position it now shows rather than its old one.
		listItemView.pbsj.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showTimePickerDialog((TextView)v, position);
				
			}
			
		});
		
		listItemView.pbsj.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				((TextView)v).setText(null);
				listItems.get(position).put("pbsj", "");
				return true;
			}
			
		});
		return convertView;
	}
	/**
	 * An empty text opens the picker at the current hour and minute; otherwise the text must be
	 * "H:M" with integer parts, or parsing throws. The time set is also kept in the row's map at
	 * position, so the row shows it again when it is bound anew.
	 */
	public void showTimePickerDialog(final TextView textview, final int position){
        final String time = textview.getText().toString();
		MyTimePickerDialog timePickerDialog;
		if(time.equals("")){
			Calendar c = Calendar.getInstance();
	        c.setTimeInMillis(System.currentTimeMillis());  
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);

	        timePickerDialog = new MyTimePickerDialog(context,  
	                        new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {

									// Pads each part to two digits: hour 9 and minute 5 give
									// "09:05", which later reopens the picker at 9 and 5.
									textview.setText((hourOfDay<10?"0"+hourOfDay:hourOfDay)+":"+(minute<10?"0"+minute:minute));
									listItems.get(position).put("pbsj", textview.getText().toString());
								}  
	                    },  
	                    hour, minute, true);  
			
		}else{
			// Both parts are read from the shown text, e.g. "18:30" gives hour 18 and minute 30;
			// the listener is the same as in the branch above.
			timePickerDialog = new MyTimePickerDialog(context,  
	                    new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {

								textview.setText((hourOfDay<10?"0"+hourOfDay:hourOfDay)+":"+(minute<10?"0"+minute:minute));
								listItems.get(position).put("pbsj", textview.getText().toString());
							}
                    },  
                    Integer.parseInt(time.split(":")[0]), Integer.parseInt(time.split(":")[1]), true);
		}
		timePickerDialog.show();
	}
	/**
	 * Views of one row, found once at inflation and reused on every later bind.
	 */
	public final class ListItemView{
		public TextView no;
		public TextView pbsj;
		public Spinner pbjpg;
		public Spinner fbxz;
	}
}
