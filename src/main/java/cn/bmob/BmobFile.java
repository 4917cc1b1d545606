/*
 * Represents a file to upload and its server result. The constructor checks the table name, the
 * size limit in Bmob and that the file exists. save then posts the file as multipart to
 * "<serverUrl>/<apiVersion>/upload", with the table name under "c". A reply whose "r" object has
 * "filename" fills name, group and url. save throws when upload returns false, which covers a null
 * response, unparsable JSON, and a reply whose success flag is false.
 */
package cn.bmob;

import cn.bmob.util.HttpUploader;
import cn.bmob.util.Logger;
import cn.bmob.util.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BmobFile {

	private String tableName = null;
	private String name = null;
	private String group = null;
	private String url = null;
	private File file;

	public BmobFile() {
	}

	public BmobFile(String tableName, File file) throws BmobException {
		if (tableName == null || "".equals(tableName)) {
			throw new BmobException(999,
					" The operation data table name can't for empty.");
		} else if (file.length() > Bmob.maxFileSize) {
			throw new BmobException(999,
					" BmobFile File size must be less than 10M.");
		} else if (!file.exists()) {
			throw new BmobException(999, " BmobFile File does not exist.");
		}
		this.tableName = tableName;
		this.file = file;
	}

	void setName(String name) {
		this.name = name;
	}

	void setGroup(String group) {
		this.group = group;
	}

	void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return this.name;
	}

	public String getGroup() {
		return this.group;
	}

	/**
	 * The url set by a successful upload, prefixed with SdkUtils.serverKey.
	 */
	public String getFileNameUrl() {
		return new StringBuilder(String.valueOf(SdkUtils.serverKey)).append("/")
				.append(this.url).toString();
	}

	String getUrl() {
		return this.url;
	}

	private boolean upload() {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("c", this.tableName);

		Map<String, File> files = new HashMap<String, File>();
		File upFile = this.file;
		files.put(upFile.getName(), upFile);
		try {
			String postUrl = new StringBuilder(String.valueOf(SdkUtils.serverUrl))
					.append("/").append(SdkUtils.apiVersion).append("/upload")
					.toString();
			Logger.debug("上传文件接口地址：" + postUrl);
			Logger.debug("上传文件接口参数：" + postParams.toString());
			Logger.debug("上传文件接口参数：" + files.toString());
			String result = HttpUploader.postMultipart(postUrl, postParams,
					files);
			// A null response from HttpUploader counts as failure, and upload returns false.
			if (result == null) {
				Logger.error("Upload file fail...");
			} else {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(result);
					JSONObject rObject = jObject.getJSONObject("r");
					if (rObject.has("filename")) {
						String name = rObject.getString("filename");
						String url = rObject.getString("url");
						String group = rObject.getString("group");
						this.setName(name);
						this.setGroup(group);
						this.setUrl(url);
						return true;
					} else {
						// Without "filename", the boolean "r" inside the "r" object decides the
						// result, and name, group and url stay unset.
						return rObject.getBoolean("r");
					}
				} catch (JSONException e) {
					// Reached when "r" is not an object or a key is missing. The top-level "r"
					// read as a boolean becomes the result, and name is reset to null.
					if (jObject != null) {
						try {
							boolean ret = jObject.getBoolean("r");
							this.setName(null);
							Logger.error("Upload file fail.");
							return ret;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						Logger.error("Upload file fail..");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void save() throws BmobException {
		boolean ret = this.upload();
		if (!ret) {
			throw new BmobException(999, " Save file fail.");
		}
	}
}
