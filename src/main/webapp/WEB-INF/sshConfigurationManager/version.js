// version of the installed SshResourceManager, read by the update page
sshrmversion = "1.0";
