/*
 * Holds one file-list row with its size, date and time already as display strings; it does not
 * change after construction and sorts directories before files, then by name ignoring case.
 */
package com.quatania.updatetool.common.filemanager;

/**
 * 文件列表中的一项。排序：目录在前，再按名字（不分大小写）。
 */
public class FileEntity implements Comparable<FileEntity> {
	private int type;
	private String name;
	private String size;
	private String path;
	private String date;
	private String time;
	private boolean isDirectory;
	private int iconResId;

	/**
	 * @param type FileType 中的值
	 * @param checked 是否选中；列表（FileListAdapter）自己记选中行，这里不保存
	 */
	public FileEntity(int type, String name, String size, String path, String date,
			String time, boolean isDirectory, boolean checked, int iconResId) {
		this.type = type;
		this.name = name;
		this.size = size;
		this.path = path;
		this.date = date;
		this.time = time;
		this.isDirectory = isDirectory;
		this.iconResId = iconResId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public int getIconResId() {
		return iconResId;
	}

	@Override
	public int compareTo(FileEntity another) {
		if (isDirectory != another.isDirectory) {
			return isDirectory ? -1 : 1;
		}
		return name.compareToIgnoreCase(another.name);
	}
}
