/*
 * Represents the copy step of a job. It is built from an argument map tagged "copyTask" and
 * normalises source and target to forward slashes, keeping only their final segment. perform hands
 * itself to the job's ssh thread via copyFile. The input and empty-directory flags are changed
 * only through their setters.
 */
package com.jalterix.fsshresourcemanager;

import java.util.Map;

class FCopyTask extends FTask {

    FCopyTask(Map<String, Object> args) {
        super();

        // A mismatched type logs an error and leaves every path at its empty default.
        if (!((String)args.get("type")).equals("copyTask")) {
            FLogger.error("Trying to convert non copyTask to copyTask", this.getClass());
            return;
        }

        String source = (String)args.get("source");
        String target = (String)args.get("target");

        setSource(source);
        // Keeps the last segment with its leading slash, e.g. "C:\x\y" becomes "C:/x/y", then
        // "/y"; a path without any slash stays whole.
        if (mSource.lastIndexOf('/') != -1)
            mSource = mSource.substring(mSource.lastIndexOf('/'));
        setTarget(target);
        if (mTarget.lastIndexOf('/') != -1)
            mTarget = mTarget.substring(mTarget.lastIndexOf('/'));

        if (args.containsKey("relPath")) {
            String relPath = (String)args.get("relPath");
            setRelPath(relPath);
        }
    }

    FCopyTask() {
	}

	@Override
    TaskState getState() {
        return super.getState();
    }

    @Override
    Boolean perform() {
        return mJob.getSshThread().copyFile(this);
    }

    void setTarget(String target) {
        // Collapses each run of slashes or of backslashes into one forward slash, e.g. "a//b\\c"
        // gives "a/b/c".
        target = target.replaceAll("//+", "/");
        target = target.replaceAll("\\\\+", "/");
        mTarget = target;
    }

    String getTarget() {
        return mTarget;
    }

    void setSource(String source) {
        source = source.replaceAll("//+", "/");
        source = source.replaceAll("\\\\+", "/");
        mSource = source;
    }

    String getSource() {
        return mSource;
    }

    void setIsInput(Boolean isInput) {
        mIsInput = isInput;
    }

    Boolean getIsInput() {
        return mIsInput;
    }

    void setRelPath(String relPath) {
        mRelPath = relPath;
    }

    String getRelPath() {
        return mRelPath;
    }

    Boolean getIsEmptyInputDirectory() {
        return mIsEmptyInputDirectory;
    }

    void setIsEmptyInputDirectory(Boolean isDirectory) {
        mIsEmptyInputDirectory = isDirectory;
    }

    private String mTarget = "";
    private String mSource = "";
    private String mRelPath = "";
    /**
     * A new task counts as input until setIsInput says otherwise.
     */
    private Boolean mIsInput = true;
    private Boolean mIsEmptyInputDirectory = false;

}
