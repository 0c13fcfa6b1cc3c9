/*
 * Static entry point for an SDK that asks questions, records user attributes and reward events,
 * and sends them through a webview bridge. Calls made before initialization finishes are held in
 * static queues. Calling resolveQueues flushes them, and a failed initialization answers queued
 * questions with their defaults. Each batch of asked questions is stored under a random request
 * id, so the answer callback can match the webview's reply back to its listeners. Bridge callbacks
 * are looked up by reflection from string names, so those strings must keep matching the public
 * callback methods below.
 */
package com.unity3d.gametune;

import android.app.Activity;

import com.unity3d.gametune.configuration.Configuration;
import com.unity3d.gametune.configuration.EnvironmentCheck;
import com.unity3d.gametune.configuration.InitializeThread;
import com.unity3d.gametune.log.DeviceLog;
import com.unity3d.gametune.properties.ClientProperties;
import com.unity3d.gametune.properties.SdkProperties;
import com.unity3d.gametune.webview.WebViewApp;
import com.unity3d.gametune.webview.bridge.CallbackStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityGameTune {
  /**
   * Defaults to 5000 and is replaced from options during initialize. It is passed unchanged with
   * every askQuestions bridge call.
   */
  private static int _askQuestionsTimeout = 5000;
  /**
   * Batches sent to the webview, keyed by request UUID. An entry is removed only once its answers
   * or default answers have been returned.
   */
  private static Map<String, Question[]> _askedQuestions = new HashMap<>();
  /**
   * Questions asked while the state is NOT_INITIALIZED or INITIALIZING. It is drained by
   * sendQuestions or resolveQuestionsWithDefaultAnswers.
   */
  private static List<Question> _questionsToAsk = new ArrayList<>();
  /**
   * Values are kept as strings and the map is never cleared, so every send includes all attributes
   * set so far.
   */
  private static Map<String, String> _userAttributes = new HashMap<>();
  /**
   * Serialized reward events waiting for initialization. The list is emptied after each successful
   * flush.
   */
  private static List<String> _rewardEvents = new ArrayList<>();

  public static void initialize(Activity activity, String projectId) {
    initialize(activity, projectId, new InitializeOptions());
  }

  public static void initialize(Activity activity, String projectId, InitializeOptions options) {
    DeviceLog.entered();
    DeviceLog.debug("UnityGameTune initialize called");

    // Only the first call from NOT_INITIALIZED does anything. A later call in any other state,
    // FAILED included, returns silently, so a failed init is not retried here.
    if (SdkProperties.getInitState() != SdkInitState.NOT_INITIALIZED) {
      return;
    }

    // Each failure path sets FAILED and answers queued questions with their defaults, so no
    // listener waits for an answer that will never come.
    if(!isSupported()) {
      DeviceLog.error("Error while initializing Unity GameTune: device is not supported");
      SdkProperties.setInitState(SdkInitState.FAILED);
      UnityGameTune.resolveQuestionsWithDefaultAnswers();
      return;
    }

    SdkProperties.setInitializationTime(System.currentTimeMillis());

    if (projectId == null || projectId.isEmpty()) {
      DeviceLog.error("Error while initializing Unity GameTune: empty Unity Project ID, halting Unity GameTune init");
      SdkProperties.setInitState(SdkInitState.FAILED);
      UnityGameTune.resolveQuestionsWithDefaultAnswers();
      return;
    }

    if (activity == null) {
      DeviceLog.error("Error while initializing Unity GameTune: null activity, halting Unity GameTune init");
      SdkProperties.setInitState(SdkInitState.FAILED);
      UnityGameTune.resolveQuestionsWithDefaultAnswers();
      return;
    }

    SdkProperties.setDebugMode(SdkProperties.getDebugMode());

    ClientProperties.setProjectId(projectId);
    ClientProperties.setApplicationContext(activity.getApplicationContext());
    ClientProperties.setApplication(activity.getApplication());

    // With null options, the timeout, consent, user id and test mode keep whatever values they
    // already had.
    if (options != null) {
      _askQuestionsTimeout = options.getAskQuestionsTimeout();

      // The value "none" means no consent decision was given. Only other values are stored.
      if (!options.getGdprConsent().equals("none")) {
        ClientProperties.setGdprConsent(options.getGdprConsent());
      }

      ClientProperties.setUserId(options.getUserId());
      SdkProperties.setTestMode(options.getTestMode());
    }

    // If we've reached this point, we should have everything correctly set up. Begin init steps.
    if (EnvironmentCheck.isEnvironmentOk()) {
      DeviceLog.info("Unity GameTune environment check OK");
    } else {
      DeviceLog.error("Error during Unity GameTune environment check, halting Unity GameTune init");
      SdkProperties.setInitState(SdkInitState.FAILED);
      UnityGameTune.resolveQuestionsWithDefaultAnswers();
      return;
    }

    // Get Configuration. Continue init when ready.
    final Configuration configuration = new Configuration();
    // INITIALIZING is set before the configuration thread starts, so askQuestions calls from here
    // on are queued instead of sent.
    SdkProperties.setInitState(SdkInitState.INITIALIZING);
    InitializeThread.initialize(configuration);
  }

  /**
   * Name-only and alternative overloads without an answer type default to NEW_UNTIL_USED.
   */
  public static Question createQuestion(String name, String[] alternativeNames, IUnityGameTuneAnswerListener listener) {
    return UnityGameTune.createQuestion(name, alternativeNames, AnswerType.NEW_UNTIL_USED, listener);
  }

  public static Question createQuestion(String name, String[] alternativeNames, AnswerType answerType, IUnityGameTuneAnswerListener listener) {
    // alternativeNames must not be null. Each name becomes one Alternative in the same order.
    Alternative[] alternatives = new Alternative[alternativeNames.length];

    for (int i = 0; i < alternativeNames.length; ++i) {
      alternatives[i] = new Alternative(alternativeNames[i]);
    }
    return UnityGameTune.createQuestion(name, alternatives, answerType, listener);
  }

  public static Question createQuestion(String name, Alternative[] alternatives, IUnityGameTuneAnswerListener listener) {
    return UnityGameTune.createQuestion(name, alternatives, AnswerType.NEW_UNTIL_USED, listener);
  }

  public static Question createQuestion(String name, Alternative[] alternatives, AnswerType answerType, IUnityGameTuneAnswerListener listener) {
    // Invalid input gives null rather than an exception, so callers must check the result before
    // asking it.
    if (!Question.isQuestionInputValid(name, alternatives, listener)) {
      return null;
    }

    DeviceLog.info("Created question with default parameters");
    return new Question(name, alternatives, answerType, listener);
  }

  public static void askQuestions(Question... questions) {
    // While init is pending, questions are only queued and null entries are dropped. They are sent
    // later when sendQuestions runs.
    if (SdkProperties.getInitState() == SdkInitState.NOT_INITIALIZED
      || SdkProperties.getInitState() == SdkInitState.INITIALIZING) {
      DeviceLog.info("Stacking questions for later use");
      for (Question question : questions) {
        if (question != null) {
          _questionsToAsk.add(question);
        }
      }
      return;
    }

    // After a failed init, every non-null question gets its default answer at once and nothing
    // reaches the bridge.
    if (SdkProperties.getInitState() == SdkInitState.FAILED) {
      DeviceLog.info("UnityGameTune failed to initialize, returning default answers");
      UnityGameTune.returnDefaultAnswers(questions);
      return;
    }

    // A question whose JSON cannot be built is answered with its default inside questionsToString
    // and left out of the array.
    String questionsJson = UnityGameTune.questionsToString(questions);

    // questionsToString gives "[]" when no question is left to send.
    if (!questionsJson.equals("[]")) {
      // The UUID is sent as the request id and comes back as requestId in webviewAnswerCallback,
      // where it selects this batch.
      String uuid = UUID.randomUUID().toString();
      _askedQuestions.put(uuid, questions);
      Method callbackMethod;
      try {
        // The name and parameter types (CallbackStatus, String, String) must match
        // webviewAnswerCallback exactly, or every ask falls back to default answers.
        callbackMethod = UnityGameTune.class.getMethod("webviewAnswerCallback", CallbackStatus.class, String.class, String.class);
      } catch (final NoSuchMethodException e) {
        DeviceLog.info("Asking questions failed, returning default answers");
        UnityGameTune.returnDefaultAnswers(questions);
        return;
      }
      WebViewApp.getCurrentApp().invokeMethod("webview", "askQuestions", callbackMethod, questionsJson, _askQuestionsTimeout, uuid);
    }
  }

  /**
   * Entries with a null or empty key or a null value are skipped, and other values are stored via
   * toString. An empty string value is accepted here, unlike in setUserAttribute.
   */
  public static void setUserAttributes(Map<String, Object> attributes) {
      if (attributes != null)
      {
          for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
              if (attribute.getKey() != null && !attribute.getKey().isEmpty() && attribute.getValue() != null) {
                  _userAttributes.put(attribute.getKey(), attribute.getValue().toString());
              }
          }
      }
      // The whole accumulated map is sent, not just the new entries. Before init, the attributes
      // wait for resolveQueues.
      if(SdkProperties.getInitState() == SdkInitState.INITIALIZED) {
          sendUserAttributes();
      }
  }

  public static void rewardEvent(String name) {
    UnityGameTune.rewardEvent(name, null);
  }

  /**
   * Builds {"name":n,"attributes":[{"name":k,"value":v},...]}. For example, rewardEvent("buy",
   * {"price": 3}) gives {"name":"buy","attributes":[{"name":"price","value":"3"}]}.
   */
  public static void rewardEvent(String name, Map<String, Object> attributes) {
    JSONObject event = new JSONObject();

    try {
      event.put("name", name);
    } catch (JSONException e) {
      DeviceLog.info("Unity GameTune Reward Event: failed to parse event name.");
      return;
    }

    JSONArray jsonAttributes = new JSONArray();
    if (attributes != null) {
      for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
        // Attributes with a null value are skipped, as in setUserAttributes.
        if (attribute.getValue() == null) {
          continue;
        }
        JSONObject jsonAttribute = new JSONObject();
        try {
          jsonAttribute.put("name", attribute.getKey());
          jsonAttribute.put("value", attribute.getValue().toString());
          jsonAttributes.put(jsonAttribute);
        } catch (JSONException e) {
            DeviceLog.info("Unity GameTune Reward Event: failed to parse event attributes.");
            // One attribute that fails drops the whole event, and nothing is queued.
            return;
        }
      }
    }

    try {
      event.put("attributes", jsonAttributes);
    } catch (JSONException e) {
      DeviceLog.info("Unity GameTune Reward Event: failed to parse event.");
      return;
    }

    // Every event is queued first. It is flushed right away only when initialized, otherwise it
    // waits for resolveQueues.
    _rewardEvents.add(event.toString());
      if (SdkProperties.getInitState() == SdkInitState.INITIALIZED) {
          sendRewardEvents();
      }
  }

  /**
   * Names and values are paired by index, so attributeValues must be at least as long as
   * attributeNames. A repeated name keeps its last value.
   */
  public static void rewardEventByArrays(String name, String[] attributeNames, String[] attributeValues) {
    Map<String, Object> attributes = new HashMap<>();

    for (int i = 0; i < attributeNames.length; i++) {
          attributes.put(attributeNames[i], attributeValues[i]);
    }

    UnityGameTune.rewardEvent(name, attributes);
  }

  /**
   * If the callback lookup fails, the events stay queued for the next flush.
   */
  private static void sendRewardEvents() {
      Method callbackMethod;
      try {
          callbackMethod = UnityGameTune.class.getMethod("webviewMethodCallback", CallbackStatus.class);
      } catch (final NoSuchMethodException e) {
          DeviceLog.debug("use method failed. Try again.");
          return;
      }

      // Each event becomes its own bridge call, and the list is cleared only after all calls have
      // been made.
      for (String rewardEvent : _rewardEvents) {
          WebViewApp.getCurrentApp().invokeMethod("webview", "reward", callbackMethod, rewardEvent);
      }
      _rewardEvents.clear();
  }

    /**
     * Returns the live map, so changes made through it change what later sends contain.
     */
    public static Map<String, String> getUserAttributes() {
        return _userAttributes;
    }

    /**
     * The value is converted with toString and passed to the String overload, which also rejects
     * an empty result.
     */
    public static void setUserAttribute(String name, Object value) {
        if (name != null && !name.isEmpty() && value != null) {
            setUserAttribute(name, value.toString());
        }
    }

    public static void setUserAttribute(String name, String value) {
        if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
            _userAttributes.put(name, value);
            if(SdkProperties.getInitState() == SdkInitState.INITIALIZED) {
                sendUserAttributes();
            }
        }
    }

    /**
     * All attributes go out as one flat JSON object of string values. A single JSONException
     * aborts the whole send.
     */
    private static void sendUserAttributes() {
        if (_userAttributes.isEmpty()) {
            return;
        }
        JSONObject user_attributes = new JSONObject();

        for (Map.Entry<String, String> attribute : _userAttributes.entrySet())
        {
            try {
                user_attributes.put(attribute.getKey(), attribute.getValue());
            } catch (final JSONException e) {
                return;
            }
        }
        Method callbackMethod;
        try {
            callbackMethod = UnityGameTune.class.getMethod("webviewMethodCallback", CallbackStatus.class);
        } catch (final NoSuchMethodException e) {
            DeviceLog.debug("use method failed. Try again.");
            return;
        }
        WebViewApp.getCurrentApp().invokeMethod("webview", "setUserAttributes", callbackMethod, user_attributes.toString());
    }

  /**
   * Consent is stored locally in every state but is pushed to the webview only when initialized.
   */
  public static void setGdprConsent(boolean consent) {
    if(consent)
      ClientProperties.setGdprConsent("given");
    else
      ClientProperties.setGdprConsent("denied");
    if(SdkProperties.getInitState() != SdkInitState.INITIALIZED){
      DeviceLog.info("UnityGameTune not inialized.");
      return;
    }

    Method callbackMethod;
    try {
      callbackMethod = UnityGameTune.class.getMethod("webviewMethodCallback", CallbackStatus.class);
    } catch (final NoSuchMethodException e) {
      DeviceLog.debug("use method failed. Try again.");
      return;
    }
    WebViewApp.getCurrentApp().invokeMethod("webview", "setGdprConsent", callbackMethod, ClientProperties.getGdprConsent());
  }

  /**
   * In debug mode the use event is sent even when the SDK is not ready.
   */
  static void sendUseEvent(String source, String campaignId, String decisionId) {
    if(isReady() == false && SdkProperties.getDebugMode() == false) {
      DeviceLog.error("UnityGameTune not initalized.");
      return;
    }

    Method callbackMethod;
    try {
      callbackMethod = UnityGameTune.class.getMethod("webviewMethodCallback", CallbackStatus.class);
    } catch (final NoSuchMethodException e) {
      DeviceLog.debug("use method failed. Try again.");
      return;
    }

    WebViewApp.getCurrentApp().invokeMethod("webview", "use", callbackMethod, source, campaignId, decisionId);
  }

  /**
   * Flushes in a fixed order: attributes, then reward events, then queued questions.
   */
  public static void resolveQueues() {
    sendUserAttributes();
    sendRewardEvents();
    sendQuestions();
  }

  /**
   * The queue is copied and cleared before askQuestions, so if the state is still pending, the
   * questions are re-queued once rather than duplicated.
   */
  private static void sendQuestions() {
    if (_questionsToAsk.isEmpty()) {
      return;
    }

    Question[] questions = _questionsToAsk.toArray(new Question[_questionsToAsk.size()]);
    _questionsToAsk.clear();
    UnityGameTune.askQuestions(questions);
  }

  /**
   * Used by the init failure paths. Every queued question gets its default answer and the queue is
   * emptied.
   */
  public static void resolveQuestionsWithDefaultAnswers() {
    Question[] questions = _questionsToAsk.toArray(new Question[_questionsToAsk.size()]);
    _questionsToAsk.clear();
    UnityGameTune.returnDefaultAnswers(questions);
  }

  /**
   * An ERROR status or a payload that cannot be parsed answers the whole batch with defaults, so
   * each listener still gets exactly one answer.
   */
  public static void webviewAnswerCallback(CallbackStatus status, String requestId, String answerPayload) {
    if (status == CallbackStatus.ERROR) {
      UnityGameTune.returnDefaultAnswersForAskedQuestions(requestId);
    } else {
      try {
        UnityGameTune.returnAnswers(payloadToAnswers(answerPayload), requestId);
      } catch (JSONException e) {
        UnityGameTune.returnDefaultAnswersForAskedQuestions(requestId);
      }
    }
  }

  /**
   * Questions are matched to answers by name. A question missing from the payload gets its default
   * answer, and the batch is then forgotten.
   */
  private static void returnAnswers(Map<String, Answer> answers, String requestId) {
    for (Question question : _askedQuestions.get(requestId)) {
      if (question != null) {
        if (answers.containsKey(question.getName())) {
          question.returnAnswer(answers.get(question.getName()));
        } else {
          question.returnDefaultAnswer();
        }
      }
    }
    _askedQuestions.remove(requestId);
  }

  private static void returnDefaultAnswers(Question... questions) {
    for (Question question : questions) {
      if (question != null) {
        question.returnDefaultAnswer();
      }
    }
  }

  private static void returnDefaultAnswersForAskedQuestions(String requestId) {
    for (Question question : _askedQuestions.get(requestId)) {
      if (question != null) {
        question.returnDefaultAnswer();
      }
    }
    _askedQuestions.remove(requestId);
  }

  private static boolean isSupported() {
      return true;
  }

  private static boolean isReady() {
    // Because isSupported returns true, this reduces to a check for the INITIALIZED state.
    return isSupported() && SdkProperties.getInitState() == SdkInitState.INITIALIZED;
  }

  /**
   * Expects a JSON array of objects. decision_name and chosen_alternative.name are required, while
   * decision_id, treatment_group and signature default to "". If a decision_name repeats, the
   * later entry replaces the earlier one.
   */
  private static Map<String, Answer> payloadToAnswers(String payload) throws JSONException {
    JSONArray answers = new JSONArray(payload);
    Map<String, Answer> answerMap = new HashMap<>();

    for (int i = 0, len = answers.length(); i < len; i++) {
      JSONObject answer = answers.getJSONObject(i);

      // decision_id is passed into the Answer's first argument, the one held here as campaign_id.
      String campaign_id = answer.has("decision_id") ? answer.getString("decision_id") : "";
      String question_name = answer.getString("decision_name");
      String treatment_group = answer.has("treatment_group") ? answer.getString("treatment_group") : "";
      String signature = answer.has("signature") ? answer.getString("signature") : "";
      JSONObject alternative = answer.getJSONObject("chosen_alternative");
      String chosen_alternative = alternative.getString("name");

      answerMap.put(question_name, new Answer(campaign_id, question_name, treatment_group, signature, chosen_alternative));
    }

    return answerMap;
  }

  /**
   * Null questions are skipped, so an input of nothing but nulls or failing questions gives "[]".
   */
  public static String questionsToString(Question... questions) {
    JSONArray questionsJson = new JSONArray();
    for (Question question : questions) {
      if (question != null) {
        try {
          questionsJson.put(question.getJSON());
        } catch (JSONException e) {
          question.returnDefaultAnswer();
        }
      }
    }
    return questionsJson.toString();
  }

  // Needed for reflection
  public static void webviewMethodCallback(CallbackStatus status) {
  }
}
