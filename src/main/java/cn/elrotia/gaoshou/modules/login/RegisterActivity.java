/*
 * Registration screen that collects a username, password, phone number with SMS code, grade year,
 * region, college and an optional invitation code. Tapping register runs a chain: username format
 * check, a server check that the name is free, full field validation, a dialog to confirm region
 * and college, and finally LoginApi.register. On success it logs an analytics event and opens
 * LoginActivity with the new credentials. requestVerificationCode first checks the phone with the
 * server, then asks for a code and stores the phone and code it returns; validateInputs later
 * compares those to what the user typed. So a code must be requested for the same phone before
 * registering works. Focus listeners give early per-field hints, and other links lead to login,
 * guest browsing and password recovery.
 */
package cn.elrotia.gaoshou.modules.login;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.PhoneValidator;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.CommonDialog;
import cn.elrotia.gaoshou.widget.SearchFilterPopup;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private TextView skipRegisterView, forgetPwdView, lookAroundView;
	private SearchFilterPopup collegePicker;

	/**
	 * 用户名，手机号码，密码，验证密码
	 */
	private EditText usernameInput, phoneInput, passwordInput,
			confirmPasswordInput;

	/**
	 * 发送验证码，注册，关闭
	 */
	private Button getCodeButton, registerButton;
	private ImageView closeButton;
	private SearchFilterPopup regionPicker;

	private EditText identifyCodeInput, invitationCodeInput;
	private TextView   yearView;
    private TextView  regionView,collegeView;

	private ListView yearListView;

	private TextView dialogTitleView;

	private Dialog dialog;

	/**
	 * Becomes true after the first region pick; from then on, reopening the region picker clears
	 * the chosen college.
	 */
	private boolean regionChosen = false;
	private String regionId;
	private String regionName;

	/**
	 * Grade id from the year list; -1 means none has been picked, and validateInputs rejects any
	 * value below zero.
	 */
	private int selectedYearId = -1;
	private String username, password, phone, identifyCode, invitationCode;
	private String collegeId;
    private String collegeName;
	/**
	 * Phone and code returned by the SMS request; registration needs the typed phone and code to
	 * match both.
	 */
	private String verifyPhone;
	private String verifyCode;


	/**
	 * True from the start of a register request until it fails, so a second tap only shows
	 * progress and sends nothing.
	 */
	private boolean registering = false;
	// 该手机号码是否被注册
	private boolean phoneRegistered = true;

	/**
	 * Counts down 60 seconds in one-second steps, e.g. 59000 ms left shows "59″". When done it
	 * restores the label and lets the button be tapped again.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			getCodeButton.setText(millisUntilFinished / 1000 + "″");
		}

		@Override
		public void onFinish() {
			getCodeButton.setText(R.string.get_checknum);
			getCodeButton.setClickable(true);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skipRegister:
			this.startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;

		case R.id.etYear:
			showYearPicker();
			break;
		// The college is cleared when the picker opens, not when a new region is picked, so even a
		// cancelled re-pick empties the college.
		case R.id.etRegonId:
			regionPicker.show();
            if (regionChosen){
                collegeView.setText("");
                collegeId = null;
                collegeName = null;
            }
			break;

		// Colleges load per region, so without a region id the user is sent to the region picker.
		case R.id.etSchool:
			if(!TextUtils.isEmpty(regionId)) {
				collegePicker.loadColleges(regionId);
			} else {
				ToastUtil.showToastRes(this, R.string.complete_please_choose_region);
				regionPicker.show();
			}
			break;

		case R.id.btnGetIdentifyCode:
			requestVerificationCode();
			break;

		// Marks the session as a guest and opens the main screen; this screen is not finished, so
		// back returns here.
		case R.id.tvLookAround:
			UserPrefs.getInstance().setGuest(true);
			startActivity(new Intent(this, MainActivity.class));
			break;

		case R.id.btnRegister:
			attemptRegister();
			break;
		case R.id.btnClose:
			finish();
			break;
		case R.id.tvForgetPwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 注册按钮
	 */
	private void attemptRegister() {
		// Kept in a field because register() sends it and the login intent reuses it.
		username = usernameInput.getText().toString().trim();

		if (validateUsername(username)) {
			// A false result means the name is taken; only a true result goes on to full
			// validation and the confirm dialog.
			LoginApi.checkUsernameExists(username,
					new ResultCallback<Boolean>() {
						@Override
						public void onResult(Boolean result) {
							// 账号重复不能注册
							if (!result)
                                ToastUtil.showToastRes(RegisterActivity.this, R.string.register_user_exist);
                            else if (validateInputs()) {
                                confirmRegionAndCollege();
                            }
						}
					});
		}
	}

    /**
     * Shows the chosen region and college names for a last check; only the positive button goes on
     * to register(). The dialog is skipped while the activity is finishing.
     */
    private void confirmRegionAndCollege() {
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        builder.setMessage("当前地区和当前院校注册后不能再次修改, 请确认选择正确:\n\n" +
				"地区: " + regionName + "\n"
				+ "院校: " + collegeName + "\n\n"
				+ "（如当前非在校，院校项请选“其他”）")
                .setNegativeButton("返回修改",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("确认注册",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                register();
                            }
                        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Guards against a second request while one is still in flight, using the registering flag.
     */
    private void register() {
		if (registering) {
			showProgress(R.string.is_the_registered_waiting);
		}
		else {
			// The grade id is sent as text, e.g. 3 becomes "3"; the other values come from fields
			// set by validateInputs and the picker callbacks.
			LoginApi.register(username, password, phone, String.valueOf(selectedYearId), regionId, collegeId,
					invitationCode,  new ResultCallback<String>() {
						@Override
						public void onResult(String info) {
							ToastUtil.showToastRes(RegisterActivity.this, R.string.registered_successfully);

							  /*友盟注册事件统计*/
							Map<String, String> mEvent = new HashMap<>();
							// The analytics event records the shown labels, not the ids.
							mEvent.put("年级", yearView.getText().toString());
							mEvent.put("地区", regionView.getText().toString());
							mEvent.put("学校", collegeView.getText().toString());
							MobclickAgent.onEvent(RegisterActivity.this, "register_info", mEvent);

							// registering is left true here because the screen finishes right
							// after.
							dismissProgress();
							startActivity(LoginActivity.createIntent(RegisterActivity.this, username, password));
							finish();
						}

						@Override
						public void handleEvent(int event, int resultCode, String msg) {
							super.handleEvent(event, resultCode, msg);
							// -2: 请求失败, -1: 请求开始
							switch (event) {
								case ResultCallback.EVENT_RESULT_ERROR:
									registering = false;
									dismissProgress();
									ToastUtil.showLongToastRes(RegisterActivity.this, R.string.registration_failed_retry);
									break;

								case ResultCallback.EVENT_START:
									showProgress(R.string.is_the_registered_waiting);
									registering = true;
									break;

								// A response with a non-OK code clears the flag and hides
								// progress, so the user can try again.
								case ResultCallback.EVENT_RESPONSE:
									if (resultCode != ResultCallback.CODE_OK) {
										registering = false;
										dismissProgress();
									}
									break;

								default:
									break;
							}
						}
					});
		}
	}



	/**
	 * Copies the current inputs into the fields that register() sends, then checks them in a fixed
	 * order. The first failure shows its toast and returns false.
	 */
	private boolean validateInputs() {
		boolean canSubmit = false;
		password = passwordInput.getText().toString().trim();
		phone = phoneInput.getText().toString().trim();
		identifyCode = identifyCodeInput.getText().toString().trim();
		invitationCode = invitationCodeInput.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showLongToastRes(this, R.string.enter_password);
			
		}else if(!isValidPassword(password)){

			
			ToastUtil.showToast(this, "密码格式不符，请输入6~18位的字母或数字");

		} else {
			String confirmPwd = confirmPasswordInput.getText().toString().trim();


			if (!password.equals(confirmPwd)) {

				ToastUtil.showToastRes(this, R.string.register_commit_error);

			} else if (TextUtils.isEmpty(regionId)) {
				ToastUtil.showLongToastRes(this, R.string.complete_please_choose_region);

			} else if (Integer.parseInt(regionId) <= 0) {
				ToastUtil.showLongToastRes(this, R.string.complete_please_choose_region);

			} else if(TextUtils.isEmpty(collegeId)) {
				ToastUtil.showLongToastRes(RegisterActivity.this, R.string.login_reselect_college_title);
			} else if(Integer.parseInt(collegeId) != -1 && Integer.parseInt(collegeId) <= 0) {
				ToastUtil.showLongToastRes(RegisterActivity.this, R.string.login_reselect_college_title);

			} else if(selectedYearId < 0) {
				ToastUtil.showLongToastRes(this, R.string.login_reselect_ky_year);

			} else if (TextUtils.isEmpty(phone)) {
				ToastUtil.showToastRes(this, R.string.complete_phone_not_null);

			} else if (!PhoneValidator.isValidPhone(phone)) {
				ToastUtil.showLongToastRes(this, R.string.enter_tel);

			}else if(TextUtils.isEmpty(identifyCode)){
				
				ToastUtil.showLongToast(this, "请先输入手机验证码!");
				
			}else if (phoneRegistered) {

				ToastUtil.showLongToast(this, phone + " 已经被注册，请换一个手机号!");

			} else if (TextUtils.isEmpty(verifyCode)
					|| !verifyCode.equals(identifyCode)
					|| !verifyPhone.equals(phone)) {

				ToastUtil.showLongToastRes(this, R.string.code_fail_check_phone);

			} else {
				canSubmit = true;
			}
		}
		return canSubmit;
	}

	// 获取手机验证码
	private void requestVerificationCode() {

		// 判断手机号码是否注册
		phone = phoneInput.getText().toString().trim();

		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showToastRes(this, R.string.complete_phone_not_null);

			return;
		}

		if (!PhoneValidator.isValidPhone(phone)) {
			ToastUtil.showLongToastRes(this, R.string.enter_tel);
			return;
		}

		LoginApi.checkPhone(phone, new ResultCallback<Integer>() {
			@Override
			public void onResult(Integer num) {

				// Any count above zero means the number already has an account, and no code is
				// requested.
				if (num > 0) {
					ToastUtil.showLongToast(RegisterActivity.this, phone
							+ " 已经被注册，请换一个手机号!");
					phoneRegistered = true;
				} else {
					phoneRegistered = false;
				}

				// 如果没注册在请求手机验证码

				if (!phoneRegistered) {
					LoginApi.sendVerificationCode(phone,
							new ResultCallback<Pair<String, String>>() {
								@Override
								public void onResult(
										Pair<String, String> result) {
									// The pair's first item is the phone the code was sent to, and
									// the second is the code itself.
									verifyPhone = result.first;
									verifyCode = result.second;

								}

								@Override
								public void handleEvent(int event,
														int resultCode, String msg) {
									super.handleEvent(event, resultCode,
											msg);
									if (ResultCallback.EVENT_RESULT_ERROR == event) {
										ToastUtil
												.showToastRes(
														RegisterActivity.this,
														R.string.complete_getcode_fail);
									} else if (ResultCallback.EVENT_START == event) {
										// At request start the old code is dropped, the button is
										// disabled and the countdown begins. After an error the
										// button stays disabled until the timer ends.
										verifyCode = null;
										getCodeButton
												.setClickable(false);
										countDownTimer.start();
									}
								}
							});
				}

			}
		});
	}

	@Override
	@TargetApi(19)
	protected void initLayout() {
		setContentView(R.layout.activity_register);
		// FLAG_TRANSLUCENT_STATUS needs API 19, hence the annotation. ADJUST_PAN moves the window
		// so that the focused field stays above the keyboard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void initViews() {
		skipRegisterView = (TextView) findViewById(R.id.skipRegister);
		skipRegisterView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线;

		usernameInput = (EditText) findViewById(R.id.etUsername);
		phoneInput = (EditText) findViewById(R.id.etPhone);
		yearView = (TextView) findViewById(R.id.etYear);
		lookAroundView = (TextView) findViewById(R.id.tvLookAround);
		passwordInput = (EditText) findViewById(R.id.etPassword);
		confirmPasswordInput = (EditText) findViewById(R.id.etConfirmPassword);
		identifyCodeInput = (EditText) findViewById(R.id.etIdentifyingCode);
		
		regionView = (TextView) findViewById(R.id.etRegonId);
		invitationCodeInput = (EditText) findViewById(R.id.etInvitationCode);
		getCodeButton = (Button) findViewById(R.id.btnGetIdentifyCode);
		registerButton = (Button) findViewById(R.id.btnRegister);
		closeButton = (ImageView) findViewById(R.id.btnClose);
		collegeView = (TextView) findViewById(R.id.etSchool);
		forgetPwdView = (TextView) findViewById(R.id.tvForgetPwd);

		// Each listener casts its view to EditText, so only EditText views can be given one.
		usernameInput.setOnFocusChangeListener(new FocusChangeListener());
		phoneInput.setOnFocusChangeListener(new FocusChangeListener());
		yearView.setOnFocusChangeListener(new FocusChangeListener());
		passwordInput.setOnFocusChangeListener(new FocusChangeListener());
		confirmPasswordInput.setOnFocusChangeListener(new FocusChangeListener());
		identifyCodeInput.setOnFocusChangeListener(new FocusChangeListener());
		regionView.setOnFocusChangeListener(new FocusChangeListener());

		// 7: 院校列表, 6: 地区列表
		collegePicker = new SearchFilterPopup(forgetPwdView, this, 7);
		regionPicker = new SearchFilterPopup(forgetPwdView,
				this, 6);

	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so that no tick touches the button after the screen is destroyed.
		countDownTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void initToolbar() {


		skipRegisterView.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		regionView.setOnClickListener(this);
		yearView.setOnClickListener(this);
		invitationCodeInput.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);
		lookAroundView.setOnClickListener(this);
        collegeView.setOnClickListener(this);

        regionPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                // Reads the map without a null check and marks that a region has been chosen,
                // which arms the college reset in onClick.
                regionId = map.get("regionId");
                regionName = map.get("regionName");
                regionView.setText(regionName);
                regionChosen = true;
            }
        });
        collegePicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                collegeId = map.get("schoolId");
                collegeName = map.get("schoolName");
                collegeView.setText(collegeName);
            }
        });

	}


	/**
	 * When a field gains focus, its background turns white. When it loses focus, an empty field
	 * turns gray and a filled one gets a check for its id: username taken, password format, or
	 * confirm mismatch. These checks only show toasts and never block input.
	 */
	class FocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText et = (EditText) v;
			if (hasFocus) {
				et.setBackgroundResource(R.drawable.bg_edit_text_white);
			} else {
				String str = et.getText().toString().trim();

				if (!TextUtils.isEmpty(str)) {
					switch (v.getId()) {
					case R.id.etUsername:
						if (validateUsername(str)) {
							LoginApi.checkUsernameExists(str,
									new ResultCallback<Boolean>() {
										@Override
										public void onResult(Boolean result) {
											// 账号重复不能注册
											if (!result)
												ToastUtil.showToastRes(
														RegisterActivity.this,
														R.string.register_user_exist);
										}
									});
						}

						break;
					case R.id.etPassword:
						// Uses the field's hint as the name in the message.
						if (!isValidPassword(str)) {
							ToastUtil.showToast(
									RegisterActivity.this,
									et.getHint() + "格式不符，请输入6~18位的字母或数字"
									);
						}

						break;
					case R.id.etConfirmPassword:
						// Compares against the password field as it is now, so editing the
						// password later is caught only by validateInputs.
						String pwd = passwordInput.getText()
								.toString().trim();
						if (!str.equals(pwd)) {
							ToastUtil.showToastRes(RegisterActivity.this,
									R.string.register_commit_error);
							
						}
						break;
					default:
						break;
					}
				} else {
					et.setBackgroundResource(R.drawable.bg_edit_text_gray);
				}

			}
		}

	}



	/**
	 * Accepts 6 to 18 ASCII letters or digits only; for example "abc12" fails and "abc123" passes.
	 */
	private boolean isValidPassword(String s) {

		// 验证规则：6~18位字母或数字

		String pattern = "^[0-9a-zA-Z]{6,18}$";

		return Pattern.matches(pattern, s);

	}

	private boolean isValidUsername(String s) {

		// Same rule as passwords but 4 to 20 characters; for example "abc" fails and "abcd"
		// passes.
		String pattern = "^[0-9a-zA-Z]{4,20}$";
		return Pattern.matches(pattern, s);

	}

	/**
	 * Tells an empty name apart from a badly formatted one so that each gets its own message.
	 */
	private boolean validateUsername(String userName) {
		boolean canSubmit = false;

		if (TextUtils.isEmpty(userName)) {
			ToastUtil.showLongToastRes(RegisterActivity.this, R.string.enter_username);
		} else if (!isValidUsername(userName)) {
			ToastUtil.showToastRes(RegisterActivity.this,
					R.string.user_name_format_error);
		} else {
			canSubmit = true;
		}
		return canSubmit;
	}

	/**
	 * Builds the list dialog once; showYearPicker creates it on first use and reuses it after
	 * that. Each time it is shown, it scrolls its content back to the top.
	 */
	private void initCompleteInfoDialog() {
		dialog = new Dialog(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View popView = inflater.inflate(R.layout.dialog_complate_info, null);
		yearListView = (ListView) popView
				.findViewById(R.id.lv_dialog_complete_info);
		dialogTitleView = (TextView) popView
				.findViewById(R.id.tv_dialog_complete_info);
		final ScrollView scrollView = (ScrollView) popView
				.findViewById(R.id.sv_dialog_complete_info);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(popView);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	/**
	 * Uses the cached grade list. If the list is missing or empty, a fetch starts with no callback
	 * and a toast asks the user to retry, so a second tap is needed once the data arrives.
	 */
	private void showYearPicker() {
		if (dialog == null) {
			initCompleteInfoDialog();
		}

		dialogTitleView.setText(R.string.code_years);
		List<Pair<Integer, String>> grades = ConfigCache.getInstance()
				.getGrades();
		if (grades == null || grades.isEmpty()) {
			ConfigCache.getInstance().requestGrades(null);
			ToastUtil.showLongToastRes(this, R.string.net_error_retry);
		} else {
			// A fresh adapter and click listener are set on every open, so the list always
			// reflects the current cache.
			yearListView
					.setAdapter(new BaseListAdapter<Pair<Integer, String>>(this,
							R.layout.item_lv_complete_info, grades) {
						@Override
						protected void convert(
								ViewHolder helper,
								Pair<Integer, String> item) {
							helper.setText(
									R.id.tv_item_complete_info,
									item.second);
						}

					});
			yearListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
												View view, int position, long id) {
							Pair<Integer, String> item = (Pair<Integer, String>) parent
									.getItemAtPosition(position);
							if (item != null) {
								// Stores the grade id for the request and shows the grade name in
								// the year field.
								selectedYearId = item.first;
								yearView.setText(item.second);
							}
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

}
