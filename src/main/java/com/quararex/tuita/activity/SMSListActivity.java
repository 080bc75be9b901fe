/*
 * Lets the user pick contacts that have a numeric phone number and hands the picks to
 * RecommentTuiTaActivity. onCreate resets the count and number string and creates the two lists,
 * then findViews wires both buttons. It also fills the lists through testGetAllContacts before
 * binding the names to a multiple-choice ListView. arName and arNmuber are filled together, so a
 * checked row's id also indexes its number. Next joins the checked numbers with commas and sends
 * them with their count, while an empty address book closes the screen at once.
 */
package com.quararex.tuita.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quararex.tuita.R;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;

import java.util.ArrayList;

public class SMSListActivity extends ActivityBase
{

	private ListView lstPhoneNumber;
	private Button btnCancel;
	private Button btnNext;
	// 通讯录姓名
	private ArrayList<String> arName;
	// 通讯录电话号码
	private ArrayList<String> arNmuber;
	private int iPhoneNumberCount;
	/**
	 * Comma-joined numbers built up on each Next click and sent as "PhoneNumberList".
	 */
	private String strPhoneNumberList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.sms_list_activity, "");
		iPhoneNumberCount = 0;
		strPhoneNumberList = "";
		arName = new ArrayList<String>();
		arNmuber = new ArrayList<String>();
		this.findViews();

	}

	private void findViews()
	{
		lstPhoneNumber = (ListView) findViewById(R.id.lstPhoneNumber);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}

		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// An ArrayAdapter reports each row's position as its id, so every returned id is
				// also an index into arNmuber.
				long[] lTmp = lstPhoneNumber.getCheckItemIds();
				if (null != lTmp && lTmp.length > 0)
				{
					for (int i = 0; i < lTmp.length; i++)
					{
						// Only the last selected number gets no trailing comma; for example, ids
						// {0,2} over numbers "123","456","789" yield "123,789".
						if (i == lTmp.length - 1)
						{
							strPhoneNumberList = strPhoneNumberList
									+ arNmuber.get((int) lTmp[i]);
						} else
						{
							strPhoneNumberList = strPhoneNumberList
									+ arNmuber.get((int) lTmp[i]) + ",";
						}
					}
				}

				if (lTmp.length <= 0)
				{
					Prompt.toast(SMSListActivity.this, "请选择联系人！");
				} else
				{
					// The count sent along equals the number of checked rows.
					iPhoneNumberCount = lTmp.length;
					Intent intent = new Intent();
					intent.setClass(SMSListActivity.this,
							RecommentTuiTaActivity.class);
					intent.putExtra("PhoneNumberCount", iPhoneNumberCount);
					intent.putExtra("PhoneNumberList", strPhoneNumberList);
					startActivity(intent);
					finish();
				}

			}

		});

		// The lists must be loaded before the emptiness check and before the adapter, which shows
		// arName directly.
		testGetAllContacts(this);
		if (arName.size() <= 0)
		{
			Prompt.toast(this, "您的通讯录为空，请先添加您的联系人");
			finish();
		} else
		{

			lstPhoneNumber.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_multiple_choice, arName));
		}

	}

	/**
	 * Walks every contact, queries its phone rows by contact_id and reads only the first one. A
	 * contact is added to both lists only when that number is digits-only, which keeps the two
	 * lists aligned.
	 */
	public void testGetAllContacts(Context cxt)
	{
		ContentResolver resolver = cxt.getContentResolver();
		Uri contactUri = Uri.parse("content://com.android.contacts/contacts");
		Cursor contacts = resolver.query(contactUri, null, null, null, null);

		if (null != contacts)
		{
			while (contacts.moveToNext())
			{
				// 获取contact_id的值
				String contactIdString = contacts.getString(contacts
						.getColumnIndex("_id"));
				// 获取名字
				String nameString = contacts.getString(contacts
						.getColumnIndex("display_name"));
				// 获取电话号码
				Uri dataUri = Uri
						.parse("content://com.android.contacts/data/phones");
				Cursor phones = resolver.query(dataUri, null,
						"contact_id=?", new String[]
						{ contactIdString }, null);
				if (phones != null && phones.moveToNext())
				{
					String phoneString = phones.getString(phones
							.getColumnIndex("data1"));
					// A number containing spaces, dashes or a leading plus fails this check, so
					// that contact is left out of the list.
					if (true == TextUtils.isDigitsOnly(phoneString))
					{
						arName.add(nameString);
						arNmuber.add(phoneString);
					}
				}
				// Each per-contact phone cursor is closed inside the loop, so no more than one is
				// open at a time.
				if (phones != null)
				{
					phones.close();
				}
			}
			contacts.close();
		}
	}
}
