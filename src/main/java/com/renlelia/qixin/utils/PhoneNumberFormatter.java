/*
 * Reformats a phone-number field while the user types, putting spaces after the third and seventh
 * digit once the digits look like a mobile number, and otherwise just removing spaces. Android
 * calls the three watcher callbacks in order for each edit. The first two record where the edit
 * happened and whether it was a deletion, and the last rewrites the text and moves the cursor
 * using those fields.
 */
package com.renlelia.qixin.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberFormatter implements TextWatcher {

	private int mBeforeLen = 0;// 开始输入前的光标位置
	private EditText mPhoneEdit;// 手机号输入框
	private boolean isDel = false;// 是否为删除操作
	/**
	 * Spaces the reformat adds ahead of the cursor for a middle insertion, 0 to 2; e.g. pasting 6
	 * digits at position 2 ends at 8, past both split points, so the cursor moves 2.
	 */
	private int offset = 0;
	private boolean isOffset = false;// 是否中间插入数字

	public PhoneNumberFormatter(EditText editText) {
		mPhoneEdit = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		mBeforeLen = start;// 开始输入前的光标位置
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A change that adds no characters is treated as a deletion.
		if (count == 0) {
			isDel = true;
		} else {
			isDel = false;
		}
		// 改动结束于末尾，表示是在末尾输入
		if ((start + count) == s.toString().length()) {
			isOffset = false;
		} else {
			isOffset = true;
			if (!isDel) {// 非删除操作
				if (start <= 3) {
					if ((start + count) > 7) {// 第一位开始复制了一段话
						offset = 2;
					} else if ((start + count) > 3) {
						offset = 1;
					} else {
						offset = 0;
					}
				} else if (start <= 7) {
					if ((start + count) <= 7) {
						offset = 0;
					} else {
						offset = 1;
					}
				} else {
					offset = 0;
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		String phonestr = s.toString().replace(" ", "");
		if (isPhoneNumber(phonestr)) {// 是否是手机号，如果不是，只是去掉空格
			// 去掉所有监听
			mPhoneEdit.removeTextChangedListener(this);
			s.replace(0, s.length(), format(phonestr));
			mPhoneEdit.addTextChangedListener(this);
			if (isOffset) {
				if (isDel) {
					mPhoneEdit.setSelection(mBeforeLen);// 删除操作，光标返回原处
				} else {
					// 中间插入时，光标跳过新增的空格
					mPhoneEdit.setSelection(mPhoneEdit.getSelectionEnd()+offset);
				}
			}
		} else {
			// 去掉所有监听
			mPhoneEdit.removeTextChangedListener(this);
			s.replace(0, s.length(), phonestr);
			mPhoneEdit.addTextChangedListener(this);
		}

	}

	/**
	 * 格式化手机号,中间空格隔开
	 */
	private String format(String orgStr) {
		// E.g. 13800138000 becomes 138 0013 8000 and 1380 becomes 138 0; three digits or fewer
		// come back unchanged.
		StringBuilder builderStr = new StringBuilder();
		if (orgStr.length() > 7) {
			builderStr.append(orgStr.substring(0, 3)).append(" ")
					.append(orgStr.substring(3, 7)).append(" ")
					.append(orgStr.substring(7, orgStr.length()));
		} else if (orgStr.length() > 3) {
			builderStr.append(orgStr.substring(0, 3)).append(" ")
					.append(orgStr.substring(3, orgStr.length()));
		} else {
			builderStr.append(orgStr);
		}
		return builderStr.toString();
	}

	/**
	 * 判断手机号码是否合理
	 * @param orgStr
	 */
	private boolean isPhoneNumber(String orgStr) {
		// 判断手机号码是否是13、14、15、17、18开头
		Pattern p = Pattern
				.compile("^(0?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{0,8}$");
		// Up to eight digits may follow the three-digit prefix, so a partial entry such as 138
		// already matches and is formatted as typed, while 1 or 13 alone does not.
		Matcher m = p.matcher(orgStr);
		return m.matches();
	}

}
