/*
 * Wraps the server's user endpoints as static calls: each method builds a parameter map or
 * RequestParams, sends it through the shared HttpClient singleton, and hands the parsed reply to
 * the caller's ResultCallback through an anonymous JsonCallback. Some replies are also written
 * into the UserPrefs singleton and the UserManager cache, so loading the signed-in user's details
 * fills local preferences before the caller hears back. The update methods post only when at least
 * one field is set; otherwise they report an OK response and an empty or true result without any
 * request. Methods returning a HttpHandler give it to the caller for cancelling, and several
 * return null when they reject their input or answer from cache.
 */
package cn.elrotia.gaoshou.api;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.ChatQuota;
import cn.elrotia.gaoshou.model.Evaluation;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.model.UserDetail;
import cn.elrotia.gaoshou.modules.chat.utils.ChatApi;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserApi {

	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private UserApi() {
	}

	/**
	 * 获取环信id用户的信息.
	 * 
	 * @param hxIds
	 *            环信id列表
	 */
	public static HttpHandler fetchCozeUsers(List<String> hxIds,
			final ResultCallback<List<User>> callBack) {
		// A null or empty list returns null and never calls the callback, so a caller must not
		// wait for a result in that case.
		if (hxIds == null || hxIds.isEmpty())
			return null;
		final RequestParams requestParams = new RequestParams();
		// Each id becomes its own userSlsIdList body field, so two ids send two fields with the
		// same name.
		for (String hxId : hxIds) {
			requestParams.addBodyParameter("userSlsIdList", hxId);
		}
		JsonCallback callback = new JsonCallback(callBack) {

			@Override
			public void onJsonReceived(String json) {
				// A missing or empty cozePersonBeanList still reaches the callback, as an empty
				// list.
				JSONArray array = JSON.parseObject(json).getJSONArray(
						"cozePersonBeanList");
				List<User> users = new ArrayList<User>();
				if (array != null && !array.isEmpty()) {
					// The raw array goes into the UserManager cache before the User objects are
					// built from it.
					UserManager.getInstance().cacheUsers(array);
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						User user = new User();
						user.loadFromJson(obj);
						users.add(user);
					}
				}
				if (callBack != null)
					callBack.onResult(users);
			}
		};
		// Repeated keys need RequestParams here, since a Map as used by HttpClient.post holds one
		// value per key.
		return HttpClient
				.getInstance()
				.getClient()
				.send(
						HttpMethod.POST,
						"http://api.example/tutor/gsappCoze/gsCozeList.do",
						requestParams, callback);
	}
	
	
	
	
	
	/**
	 * 根据环信ID从coze上获取用户信息.
	 * 
	 * @param hxId
	 *            环信id
	 */
	public static HttpHandler fetchCozeUser(String hxId,
			final ResultCallback<UserDetail> callBack) {
		// An empty id returns null and the callback is never called.
		if (TextUtils.isEmpty(hxId))
			return null;
		final RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("userSlsIdList", hxId);
		JsonCallback callback = new JsonCallback(callBack) {

			@Override
			public void onJsonReceived(String json) {
				JSONArray array = JSON.parseObject(json).getJSONArray(
						"cozePersonBeanList");
				// Only the first entry of the reply is parsed; an empty or missing list means the
				// callback is never called.
				if (array != null && !array.isEmpty() && callBack != null) {
					callBack.onResult(UserDetail.parse(array.getJSONObject(0)));
				}
			}
		};
		return HttpClient
				.getInstance()
				.getClient()
				.send(
						HttpMethod.POST,
						"http://api.example/tutor/gsappCoze/gsCozeList.do",
						requestParams, callback);
	}

	/**
	 * 加载谋个用户的详情.
	 * 
	 * @param userId
	 *            需要查询信息的用户的id
	 */
	public static HttpHandler loadUserDetails(final int userId,
			final String username, final int role, final String hxId,
			final ResultCallback<User> callBack) {
		// Stays null when userId is not positive, so callers get no handle in that case.
		HttpHandler requestHandle = null;

		if (userId > 0) {
			JsonCallback rCB = new JsonCallback(callBack) {
				@Override
				public void onJsonReceived(String json) {
					JSONObject obj = JSON.parseObject(json);
					final UserPrefs prefs = UserPrefs.getInstance();
					// Any successful detail load marks the stored session as not a guest.
					prefs.setGuest(false);
					// Role picks the model: 3 gives TutorDetail, 2 gives JobUser, any other value
					// gives TutorProfile; hxId, role and username come from the arguments and are
					// set after loadFromJson so they win over the reply.
					if (role == 3) {
						TutorDetail user = new TutorDetail();
						user.loadFromJson(obj);
						user.setHxId(hxId);
						user.setRole(role);
						user.setUserName(username);
						prefs.setRegionCode(user.regionId);
						prefs.setRegion(user.region);
						prefs.setCollegeId(user.collegeId);
						prefs.setCollege(user.college);
						prefs.setUndergraduateCollegeId(user.bachelorCollegeId);
						prefs.setUndergraduateCollege(user.bachelorCollege);
						prefs.setUndergraduateSubjectId(user.xuekeId);
						prefs.setUndergraduateSubject(user.xueke);
						prefs.setGraduateCollege(user.targetCollege);
						prefs.setGraduateCollegeId(user.targetCollegeId);
						cacheUserInfo(user);
						if (callBack != null)
							callBack.onResult(user);
					} else if (role == 2) {
						cn.elrotia.gaoshou.model.JobUser user = new cn.elrotia.gaoshou.model.JobUser();
						user.loadFromJson(obj);
						user.setHxId(hxId);
						user.setRole(role);
						user.setUserName(username);
						// For role 2 only the job number is stored; the region and college
						// preferences are left as they were.
						prefs.setWorkCode(user.jobNumber);
						cacheUserInfo(user);
						if (callBack != null)
							callBack.onResult(user);
					} else {
						final TutorProfile user = new TutorProfile();
						user.loadFromJson(obj);
						user.setHxId(hxId);
						user.setRole(role);
						user.setUserName(username);
						prefs.setRegionCode(user.regionId);
						prefs.setRegion(user.region);
						prefs.setCollegeId(user.collegeId);
						prefs.setCollege(user.college);
						prefs.setUndergraduateCollegeId(user.bachelorCollegeId);
						prefs.setUndergraduateCollege(user.bachelorCollege);
						prefs.setUndergraduateSubjectId(user.xuekeId);
						prefs.setUndergraduateSubject(user.xueke);
						prefs.setGraduateCollege(user.targetCollege);
						prefs.setGraduateCollegeId(user.targetCollegeId);
						// Only this branch stores the graduate subject pair, which the role 3
						// branch does not.
						prefs.setGraduateSubject(user.targetXueke);
						prefs.setGraduateSubjectId(user.targetXuekeId);

						// Both assistant fields must be present; otherwise an async lookup runs,
						// and its result can land after callBack.onResult below, so the assistant
						// prefs may still be old when the caller is notified.
						if (!TextUtils.isEmpty(user.assistantSlsId)
								&& !TextUtils.isEmpty(user.assistantGsUserId)) {
							prefs.setAssHxid(user.assistantSlsId);
							prefs.setAssId(user.assistantGsUserId);
						} else {
							// look up the assistant when the details don't carry one
							UserManager.getInstance().findAssistant(hxId,
									new ResultCallback<Pair<Integer, String>>() {

										@Override
										public void onResult(
												Pair<Integer, String> result) {
											// The lookup is accepted only with a positive id and a
											// non-empty hx id; a reply of (0, "x") leaves the
											// stored assistant unchanged.
											if (result.first > 0
													&& !TextUtils
															.isEmpty(result.second)) {
												prefs.setAssHxid(result.second);
												prefs.setAssId(String
														.valueOf(result.first));
											}
										}
									});
						}
						// Common fields are cached after the role-specific ones, through the
						// helper shared by all three branches.
						cacheUserInfo(user);
						if (callBack != null)
							callBack.onResult(user);
					}
					// Runs after every branch, with no callback, so bindings are refreshed without
					// the caller waiting on them.
					ChatApi.fetchBindings(userId, role, null);
				}
			};

			// userId is sent as both the looked-up and the current user, so this loads the user's
			// own view of themselves.
			requestHandle = requestUserDetails(userId, userId, rCB);
		} else {
			if (callBack != null) {
				// A non-positive id is reported to the callback as an error event and no request
				// is made.
				callBack.handleEvent(ResultCallback.EVENT_RESULT_ERROR, ResultCallback.CODE_MESSAGE, null);
			}
		}

		return requestHandle;
	}

	/**
	 * 获取用户信息.
	 * 
	 * @param userId
	 *            用户ID
	 */
	public static HttpHandler fetchUserById(final int userId,
			final ResultCallback<UserDetail> callback) {
		// A non-positive id returns null without calling the callback.
		if (userId <= 0)
			return null;
		JsonCallback rCB = new JsonCallback(callback) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject obj = JSON.parseObject(json);
				if (callback != null) {
					callback.onResult(UserDetail.parse(obj));
				}
			}
		};

		// The two-argument overload takes the current user from UserManager.
		return requestUserDetails(userId, rCB);
	}

	/**
	 * Copies the fields every role shares into UserPrefs; called by each branch of loadUserDetails
	 * after its role-specific writes.
	 */
	private static void cacheUserInfo(User user) {
		final UserPrefs prefs = UserPrefs.getInstance();
		prefs.setSex(user.getSex());
		prefs.setUsername(user.getUserName());
		prefs.setNick(user.getNick());
		prefs.setAvatar(user.avatar);
		prefs.setAge(user.age);
		prefs.setHxId(user.getHxId());
		prefs.setGrade(user.grade);

		prefs.setPhone(user.phone);
		prefs.setEmail(user.email);
	}

	public static HttpHandler requestUserDetails(int userId,
			JsonCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		// Needs UserManager to hold a current user object, since its userId is read here.
		params.put("currentUserId", UserManager.getInstance().getMyUser().userId);
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsappMine/gsUserDetails.do",
						params, callback);
	}

	/**
	 * Same endpoint as above, but the caller chooses whose viewpoint the details are fetched from.
	 */
	public static HttpHandler requestUserDetails(int userId,
			int currentUserId, JsonCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		params.put("currentUserId", currentUserId);
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsappMine/gsUserDetails.do",
						params, callback);
	}

	/**
	 * Role is forced to 3 whatever the reply says, and unlike loadUserDetails nothing is written
	 * to UserPrefs.
	 */
	public static HttpHandler fetchTeacherDetails(int userId,
			int currentUserId, final ResultCallback<TutorDetail> callback) {
		JsonCallback rCB = new JsonCallback(callback) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject obj = JSON.parseObject(json);
				TutorDetail user = new TutorDetail();
				user.loadFromJson(obj);
				user.setRole(3);
				if (callback != null) {
					callback.onResult(user);
				}
			}
		};

		return requestUserDetails(userId, currentUserId, rCB);
	}

	public static HttpHandler fetchStudentDetails(int userId,
			int currentUserId, final ResultCallback<TutorProfile> callback) {
		JsonCallback reCa = new JsonCallback(callback) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject obj = JSON.parseObject(json);
				TutorProfile user = new TutorProfile();
				user.loadFromJson(obj);
				// Role is forced to 1 for the student model.
				user.setRole(1);
				if (callback != null)
					callback.onResult(user);
			}
		};

		return requestUserDetails(userId, currentUserId, reCa);
	}

	public static HttpHandler fetchAssistantDetails(int userId,
			int currentUserId,
			final ResultCallback<cn.elrotia.gaoshou.model.JobUser> callback) {
		JsonCallback reCa = new JsonCallback(callback) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject obj = JSON.parseObject(json);
				cn.elrotia.gaoshou.model.JobUser user = new cn.elrotia.gaoshou.model.JobUser();
				user.loadFromJson(obj);
				// Role is forced to 2 for the assistant model.
				user.setRole(2);
				if (callback != null) {
					callback.onResult(user);
				}
			}
		};

		return requestUserDetails(userId, currentUserId, reCa);
	}

	public static HttpHandler fetchCounselorInfo(int userId,
			final ResultCallback<UserDetail> callback) {
		JsonCallback reCa = new JsonCallback(callback) {
			@Override
			public void onJsonReceived(String json) {
				UserDetail user = new UserDetail();
				user.setRole(2);
				user.updateFrom(JSON.parseObject(json));
				if (callback != null) {
					callback.onResult(user);
				}
			}
		};
		// Uses the overload that reads the current user from UserManager.
		return requestUserDetails(userId, reCa);
	}

	/**
	 * 查询学生所在区域学费助手Id.
	 * 
	 * @param stuHxId
	 *            学生环信ID
	 */
	public static HttpHandler findAssistantHxId(final String stuHxId,
			final ResultCallback<Pair<Integer, String>> callBack) {
		Map<String, Object> stu = new HashMap<String, Object>();
		// The id is sent as given, with no empty check.
		stu.put("studentHxID", stuHxId);

		JsonCallback rCB = new JsonCallback(callBack) {

			@Override
			public void onJsonReceived(String json) {
				// Without a callback the reply is not parsed at all.
				if (callBack != null) {
					JSONObject obj = JSON.parseObject(json);
					String hxId = obj.getString("assistantslsID");
					// getIntValue yields 0 when the field is missing, so a reply without an
					// assistant gives first == 0, which the check in loadUserDetails rejects.
					Integer userId = obj.getIntValue("assistantGsUserID");
					callBack.onResult(new Pair<Integer, String>(userId, hxId));
				}
			}
		};

		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsapp/gsfindassistanHxID.do",
						stu, rCB);
	}

	public static void updateStudentCollege(String regionId, String collegeId,
			final ResultCallback<String> callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Each id is sent only when non-empty.
		if (!TextUtils.isEmpty(regionId)) {
			params.put("regionID", regionId);
		}
		if (!TextUtils.isEmpty(collegeId)) {
			params.put("collegeID", collegeId);
		}
		if (!params.isEmpty()) {
			// Username is added only after the emptiness check, so it never turns an empty update
			// into a request.
			params.put("username", UserPrefs.getInstance().getUsername());

			JsonCallback rCB = new JsonCallback(callBack) {
				@Override
				public void onJsonReceived(String json) {
					if (callBack != null)
						callBack.onResult(json);
				}
			};

			HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsmodify_student_info.do",
							params, rCB);
		} else {
			// Nothing to change: the callback gets an OK response event and an empty result right
			// away; the method returns void, so no handle exists either way.
			if (callBack != null) {
				callBack.handleEvent(ResultCallback.EVENT_RESPONSE, ResultCallback.CODE_OK, null);
				callBack.onResult("");
			}
		}
	}

	/**
	 * 更新学生信息.
	 * 
	 * @param age
	 *            age > 0
	 */
	public static void updateStudentInfo(int age, int sex, int grade,
			String avatarPath, String name, String regionId,
			String collegeId, String phone, String email,
			String undergraduateCollegeId, String undergraduateMajorId,
			String graduateCollegeId, String graduateMajorId,
			final ResultCallback<String> callBack) {

		Map<String, Object> params = new HashMap<String, Object>();
		// sex 0 is sent because the test is >= 0, while grade and age need > 0; sex = -1, grade =
		// 0 and age = 0 leave all three out.
		if (sex >= 0) {
			params.put("gender", sex);
		}
		if (grade > 0) {
			params.put("gradeID", grade);
		}
		if (!TextUtils.isEmpty(avatarPath)) {
			// The avatar is sent as a File under "file"; whether the path exists is not checked
			// here.
			File f = new File(avatarPath);
			params.put("file", f);
		}
		if (!TextUtils.isEmpty(name)) {
			params.put("name", name);
		}
		if (!TextUtils.isEmpty(regionId)) {
			params.put("regionID", regionId);
		}
		if (!TextUtils.isEmpty(collegeId)) {
			params.put("collegeID", collegeId);
		}
		if (!TextUtils.isEmpty(phone)) {
			params.put("phone", phone);
		}

		if (!TextUtils.isEmpty(email)) {
			params.put("email", email);
		}

		if (!TextUtils.isEmpty(undergraduateCollegeId)) {

			params.put("bachelorCollegeID", undergraduateCollegeId);

		}

		if (!TextUtils.isEmpty(undergraduateMajorId)) {
			params.put("xuekeID", undergraduateMajorId);

		}
		if (!TextUtils.isEmpty(graduateCollegeId)) {
			params.put("targetCollegeID", graduateCollegeId);

		}

		if (!TextUtils.isEmpty(graduateMajorId)) {
			params.put("targetXuekeID", graduateMajorId);
		}

		if (age > 0) {
			params.put("age", age);
		}
		// Username is added last, so only the optional fields above decide whether a request is
		// sent.
		if (!params.isEmpty()) {
			params.put("username", UserPrefs.getInstance().getUsername());

			JsonCallback rCB = new JsonCallback(callBack) {
				@Override
				public void onJsonReceived(String json) {
					if (callBack != null)
						callBack.onResult(json);
				}
			};

			HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsmodify_student_info.do",
							params, rCB);
		} else {
			if (callBack != null) {
				callBack.handleEvent(ResultCallback.EVENT_RESPONSE, ResultCallback.CODE_OK, null);
				// With no fields set the caller still gets an OK event followed by an empty
				// string.
				callBack.onResult("");
			}
		}
	}

	public static void updateAssistantInfo(int age, String avatarPath,
			String name, String email, final ResultCallback<String> callBack) {

		Map<String, Object> params = new HashMap<String, Object>();

		if (!TextUtils.isEmpty(avatarPath)) {
			File f = new File(avatarPath);
			params.put("file", f);
		}
		if (!TextUtils.isEmpty(name)) {
			params.put("name", name);
		}

		if (!TextUtils.isEmpty(email)) {
			params.put("email", email);
		}

		if (age > 0) {
			params.put("age", age);
		}
		if (!params.isEmpty()) {
			// Assistants are identified by the stored user id rather than the username.
			params.put("gsUserId", UserPrefs.getInstance().getUserId());
			JsonCallback rCB = new JsonCallback(callBack) {
				@Override
				public void onJsonReceived(String json) {
					if (callBack != null)
						callBack.onResult(json);
				}
			};

			HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsmodify_assistant_info.do",
							params, rCB);
		} else {
			if (callBack != null) {
				callBack.handleEvent(ResultCallback.EVENT_RESPONSE, ResultCallback.CODE_OK, null);
				callBack.onResult("");
			}
		}
	}

	public static void updateCounselorAvatar(String avatarPath,
			final ResultCallback<String> callBack) {

		Map<String, Object> params = new HashMap<String, Object>();

		if (!TextUtils.isEmpty(avatarPath)) {
			File f = new File(avatarPath);
			params.put("file", f);
		}

		if (!params.isEmpty()) {
			// The avatar is the only field, so an empty path always takes the no-request branch.
			params.put("counselorUserID", UserPrefs.getInstance().getUserId());
			JsonCallback rCB = new JsonCallback(callBack) {
				@Override
				public void onJsonReceived(String json) {
					if (callBack != null)
						callBack.onResult(json);
				}
			};

			HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsmodify_counselor_info.do",
							params, rCB);
		} else {
			if (callBack != null) {
				// No avatar: the caller gets an OK event and an empty result with no request made.
				callBack.handleEvent(ResultCallback.EVENT_RESPONSE, ResultCallback.CODE_OK, null);
				callBack.onResult("");
			}
		}
	}

	/**
	 * 获取指导老师评价.
	 * 
	 * @param userId
	 *            教务老师id
	 */
	public static HttpHandler fetchCounselorAppraisals(String userId,
			final ResultCallback<List<Evaluation>> callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		JsonCallback rCB = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				if (callBack != null) {
					// The reply is a top-level array; a null or empty one yields an empty list,
					// still delivered to the callback.
					JSONArray array = JSON.parseArray(json);
					List<Evaluation> result = new ArrayList<Evaluation>();
					if (array != null && !array.isEmpty()) {
						for (int i = 0; i < array.size(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Evaluation comment = new Evaluation();
							comment.fillFromJson(obj);
							result.add(comment);
						}
					}
					callBack.onResult(result);
				}
			}
		};
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsappAppraise/findCounselorAppraise.do",
						params, rCB);
	}

	public static HttpHandler addAppraisal(String comprehensive,
			String descConform, String teachAttitude, String teachQuality,
			String answerSpeed, String content, String valuatorId,
			String valuatorName, String beEvaluatorId, String beEvaluatorName,
			final ResultCallback<Boolean> callback) {

		// All ten values are put even when null; nothing is validated before posting.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("comprehensive", comprehensive);
		params.put("descConform", descConform);
		params.put("teachAttitude", teachAttitude);
		params.put("teachQuality", teachQuality);

		params.put("answerSpeed", answerSpeed);
		params.put("content", content);
		params.put("valuatorId", valuatorId);
		params.put("valuatorName", valuatorName);

		params.put("beEvaluatorId", beEvaluatorId);
		params.put("beEvaluatorName", beEvaluatorName);

		JsonCallback rCB = new JsonCallback(callback) {

			@Override
			public void onJsonReceived(String json) {
				if (callback != null) {
					// Any successful reply counts as true; the body is ignored.
					callback.onResult(true);
				}
			}

			@Override
			public void onFailure(HttpException ex, String message) {
				// Base failure handling runs first, then the caller also receives false.
				super.onFailure(ex, message);
				if (callback != null) {
					callback.onResult(false);
				}
			}
		};
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsappAppraise/addAppraise.do",
						params, rCB);
	}

	/**
	 * 获取学生的咨询进度.
	 * 
	 * @param userId
	 *            学生id
	 */
	public static HttpHandler fetchStudentStatus(String userId,
			final ResultCallback<ChatQuota> callBack) {
		// Marks whether the reply came from the network, so only fresh server data is saved back
		// to the cache.
		final AtomicBoolean isUpdate = new AtomicBoolean(false);
		JsonCallback rCB = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject object = JSON.parseObject(json);
				ChatQuota status = new ChatQuota();
				status.loadFromJson(object);
				if (isUpdate.get()) {
					UserManager.getInstance().saveStudentStatus(status.studentUserId,
							status.type);
				}
				if (callBack != null) {
					callBack.onResult(status);
				}
			}
		};
		// The cached status is a JSON string that is parsed the same way as a server reply.
		String status = UserManager.getInstance().getStudentStatus(userId);
		HttpHandler handle = null;
		if (!TextUtils.isEmpty(status)) {
			// Called synchronously on the caller's thread with isUpdate false, so the cached value
			// is not rewritten and the method returns a null handle.
			rCB.onJsonReceived(status);
		} else {
			// just load data from server when the user's status is empty
			isUpdate.set(true);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("studentUserID", userId);
			handle = HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsfindStudentInfo.do",
							params, rCB);
		}
		return handle;
	}

	/**
	 * Always asks the server and always saves the result, bypassing the cache that
	 * fetchStudentStatus reads first.
	 */
	public static HttpHandler refreshStudentStatus(String userId,
			final ResultCallback<ChatQuota> callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("studentUserID", userId);
		JsonCallback rCB = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				JSONObject object = JSON.parseObject(json);
				ChatQuota status = new ChatQuota();
				status.loadFromJson(object);
				// Overwrites the cached status with the fresh type for the id the server returned.
				UserManager.getInstance().saveStudentStatus(status.studentUserId,
						status.type);
				if (callBack != null) {
					callBack.onResult(status);
				}
			}
		};
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsapp/gsfindStudentInfo.do",
						params, rCB);
	}

	/**
	 * 咨询进度设置.
	 * 
	 * @param userId
	 *            学生id
	 * @param allTimes
	 *            咨询约定次数
	 * @param type
	 *            咨询进度类型，取值1-3
	 * @param description
	 *            咨询备注
	 */
	public static HttpHandler updateStudentProgress(final String userId,
			int allTimes, final int type, String description,
			final ResultCallback<Boolean> callBack) {

		Map<String, Object> params = new HashMap<String, Object>();
		// allTimes 0 is sent, while -1 leaves it out.
		if (allTimes >= 0) {
			params.put("all_times", allTimes);
		}
		// Only types 1 to 3 are sent; type 5 or 0 is left out.
		if (type > 0 && type < 4) {
			params.put("type", type);
		}
		if (!TextUtils.isEmpty(description)) {
			params.put("description", description);
		}
		HttpHandler handle = null;
		if (!params.isEmpty()) {
			// The student id is added after the emptiness check, so it alone never triggers a
			// request.
			params.put("studentUserID", userId);

			JsonCallback rCB = new JsonCallback(callBack) {

				@Override
				public void onJsonReceived(String json) {
					// The cached status changes only on success and only for a valid type; type 2
					// is saved, type 0 leaves the cache as it was.
					if (type > 0 && type < 4) {
						UserManager.getInstance().saveStudentStatus(userId,
								type);
					}
					if (callBack != null) {
						callBack.onResult(true);
					}
				}

				@Override
				public void onFailure(HttpException ex,
						String message) {
					super.onFailure(ex, message);
					// On failure the cache is not touched and the caller receives false after base
					// handling.
					if (callBack != null) {
						callBack.onResult(false);
					}

				}

			};

			handle = HttpClient
					.getInstance()
					.post("http://api.example/tutor/gsapp/gsupdateStudentInfo.do",
							params, rCB);
		} else {
			// With nothing to update the caller gets an OK event and true, and the method returns
			// a null handle.
			if (callBack != null) {
				callBack.handleEvent(ResultCallback.EVENT_RESPONSE, ResultCallback.CODE_OK, null);
				callBack.onResult(true);
			}
		}
		return handle;
	}

	/**
	 * 修改密码.
	 * 
	 * @param username
	 *            要修改的用户名
	 * @param oldPwd
	 *            原密码
	 * @param newPwd
	 *            新密码
	 */
	public static HttpHandler changePassword(String username, String oldPwd,
			String newPwd, final ResultCallback<Boolean> callback) {
		// No argument is checked locally; the server decides whether the old password matches.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("newPwd", newPwd);
		params.put("oldPwd", oldPwd);

		JsonCallback rCB = new JsonCallback(callback) {

			@Override
			public void onJsonReceived(String json) {
				// Any successful reply counts as a changed password; the body is not read.
				if (callback != null)
					callback.onResult(true);
			}

			@Override
			public void onFailure(HttpException ex, String message) {
				super.onFailure(ex, message);
				if (callback != null)
					callback.onResult(false);
			}

		};

		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsapp/gsmodify_password.do",
						params, rCB);
	}

	/**
	 * 重置密码.
	 * 
	 * @param phone
	 *            手机号
	 * @param password
	 *            新密码
	 */
	public static HttpHandler resetPassword(String phone, String password,
			final ResultCallback<Boolean> callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The phone number alone identifies the account being reset.
		params.put("phone", phone);
		params.put("newPassword", password);

		JsonCallback rCB = new JsonCallback(callBack) {

			@Override
			public void onJsonReceived(String json) {
				if (callBack != null)
					callBack.onResult(true);
			}

			@Override
			public void onFailure(HttpException ex, String message) {
				super.onFailure(ex, message);
				// Failure reaches the caller as false after base handling.
				if (callBack != null)
					callBack.onResult(false);
			}
		};

		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsapp/gsreset_password.do",
						params, rCB);
	}

	public static HttpHandler findUserByPhone(String phone,
			final ResultCallback<String> callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);

		JsonCallback rCB = new JsonCallback(callBack) {
			@Override
			public void onJsonReceived(String json) {
				// The raw reply text is passed through unparsed, so the caller must interpret it.
				if (callBack != null)
					callBack.onResult(json);
			}
		};
		return HttpClient
				.getInstance()
				.post("http://api.example/tutor/gsapp/gsfind_user_by_phone.do",
						params, rCB);
	}

}
