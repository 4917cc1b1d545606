package cn.bmob;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User record in the "_User" class. The password lives in a field, not in the object data, and is
 * sent only as a request parameter.
 */
public class BmobUser extends BmobObject {

    /**
     * Set once the disk cache has been read, or after login, sign-up or logout, so getCurrentUser
     * never rereads the disk afterwards.
     */
    private static boolean currentUserChecked = false;

    private static BmobUser currentUser = null;

    private boolean loadedFromDisk = false;

    private String password;

    /**
     * Constructs a new BmobUser.
     */
    public BmobUser() {
        super("_User");
    }

    /**
     * Gets the currently logged in BmobUser.
     *
     * @return Returns a BmobUser object which represents the currently logged in user. Can be null if there is no
     * user.
     */
    public static BmobUser getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }

        // We should only check the disk once and then rely on the cached static reference afterwards.
        if (!currentUserChecked) {
            currentUserChecked = true;

            BmobObject cached = loadFromCache(Bmob.applicationContext, "currentUser");
            // When nothing is cached the flag is already set, so later calls return null without
            // touching the disk.
            if (cached == null) {
                return null;
            }
            currentUser = (BmobUser) cached;
            currentUser.loadedFromDisk = true;
        }

        return currentUser;
    }

    /**
     * Clears out the currently logged in user for this class.
     */
    public static void logOut() {
        checkInitialized();

        // Marking as checked stops getCurrentUser from reloading the deleted cache file.
        currentUserChecked = true;
        currentUser = null;
        File file = new File(Bmob.getBmobDir(), "currentUser");
        // delete() returns false when the file is missing, and that case is not treated as an
        // error.
        file.delete();
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getEmail() {
        return getString("email");
    }

    /**
     * Adds the password only when one was set. A null request from the superclass is returned as
     * is.
     */
    @Override
    BmobRequest buildSaveRequest() throws BmobException {
        BmobRequest r = super.buildSaveRequest();
        if (r == null) {
            r = null;
        } else if (password != null) {
            r.putParam("password", password);
        }
        return r;
    }

    private BmobRequest buildSignUpRequest() throws BmobException {
        BmobRequest r = buildSaveRequest();
        // Sign-up reuses the save request, password included, under another action name.
        r.setAction("user_signup");
        return r;
    }

    private static BmobRequest buildLoginRequest(String username,
                                                 String password) throws BmobException {

        BmobRequest r = new BmobRequest("user_login");
        r.putParam("username", username);
        r.putParam("user_password", password);
        return r;
    }

    private static BmobRequest buildPasswordResetRequest(String email) {

        BmobRequest r = new BmobRequest("user_request_password_reset");
        r.putParam("email", email);
        return r;
    }

    /**
     * An "rt" of false turns the code and error of the "data" object into a BmobException. JSON
     * errors are only printed.
     */
    private void processResponse(String action, JSONObject response) throws BmobException {
        try {
            if (!response.getBoolean("rt")) {

                JSONObject data = response.getJSONObject("data");
                throw new BmobException(data.getInt("code"), data.getString("error"));
            }

            handleSaveResult(action, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs up the user. Before this is called, the user should have set a username and a password.
     *
     * @throws BmobException
     */
    public void signUp() throws BmobException {
        signUp(true);
    }

    protected void signUp(boolean synchronously) throws BmobException {

        // Preconditions: no object id yet, a non-empty username and a non-null password.
        if (getObjectId() != null) {
            throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
        }
        if (getUsername() == null || getUsername().length() == 0) {
            throw new IllegalArgumentException("Username cannot be missing or blank");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password cannot be missing or blank");
        }

        BmobRequest r = buildSignUpRequest();

        if (r != null) {
            JSONObject response = (JSONObject) r.send();
            processResponse(r.action, response);
            // Only reached when processResponse did not throw, so a failed sign-up leaves the
            // current user unchanged.
            setCurrentUser(this);
        }
    }

    /**
     * Signs up the user asynchronously.
     */
    public void signUpInBackground(SignUpCallback callback) {
        BmobAsyncTask<Void> task = new BmobAsyncTask<Void>(callback) {
            @Override
            public Void compute() throws BmobException {
                signUp(false);
                return null;
            }
        };
        BmobAsyncTask.runTask(task);
    }

    /**
     * Logs in a user. The user will be cached to disk. If login failed, then
     * BmobException carries the reason for failure.
     *
     * @param username The username for this user.
     * @param password The password for this user.
     * @return The logged in BmobUser.
     */
    public static BmobUser logIn(String username, String password) throws BmobException {
        if (username == null) {
            throw new IllegalArgumentException("Must specify a username for the user to log in with");
        }
        if (password == null) {
            throw new IllegalArgumentException("Must specify a password for the user to log in with");
        }
        BmobRequest r = buildLoginRequest(username, password);
        Object reply = r.send();
        BmobUser result = null;
        // A JSON null response returns null and leaves the current user unchanged.
        if (reply != JSONObject.NULL) {
            JSONObject response = (JSONObject) reply;
            try {
                if (!response.getBoolean("rt")) {

                    JSONObject data = response.getJSONObject("data");
                    throw new BmobException(data.getInt("code"), data.getString("error"));
                }

                result = new BmobUser();
                result.handleSaveResult(r.action, response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setCurrentUser(result);
        }
        return result;
    }

    /**
     * Attempt to log in with the given username and password, in the background. Make sure to call this function from
     * the main thread to have the callback invoked in the main thread.
     */

    public static void logInInBackground(final String username, final String password,
                                          LogInCallback callback) {

        BmobAsyncTask<BmobUser> task = new BmobAsyncTask<BmobUser>(callback) {
            @Override
            public BmobUser compute() throws BmobException {
                return logIn(username, password);
            }
        };
        BmobAsyncTask.runTask(task);
    }

    /**
     * Writes the disk cache before updating the static fields.
     */
    private static void setCurrentUser(BmobUser newCurrentUser) {
        newCurrentUser.loadedFromDisk = true;
        newCurrentUser.saveToCache(Bmob.applicationContext, "currentUser");
        currentUserChecked = true;
        currentUser = newCurrentUser;
    }


    /**
     * Requests for a password reset for the user with the given {@code email}.
     */
    public static void requestPasswordReset(String email) throws BmobException {
        BmobRequest request = buildPasswordResetRequest(email);
        request.send();
    }

    /**
     * Requests for a password reset in the background. Make sure to call this function
     * from the main thread to have the callback invoked in the main thread.
     */
    public static void requestPasswordResetInBackground(final String email,
                                                         RequestPasswordResetCallback callback) {

        BmobAsyncTask<Void> task = new BmobAsyncTask<Void>(callback) {
            @Override
            public Void compute() throws BmobException {
                requestPasswordReset(email);
                return null;
            }
        };
        BmobAsyncTask.runTask(task);
    }

    /**
     * Throws until Bmob.applicationContext has been set.
     */
    private static void checkInitialized() {
        if (Bmob.applicationContext == null) {
            throw new RuntimeException(
                    "You must call Parse.initialize(context, oauthKey, oauthSecret) "
                            + "before using the Parse library.");
        }
    }
}
