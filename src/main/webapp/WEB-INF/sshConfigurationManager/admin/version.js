// version of the installed administration pages, read by the update page
adminversion = "1.0";
