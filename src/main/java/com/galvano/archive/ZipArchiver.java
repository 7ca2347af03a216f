/*
 * Packs a list of files and folders into one ZIP at the best deflate level, with an archive
 * comment. createZip skips any path that is missing, unreadable or an empty folder. For each
 * remaining path it works out a root prefix and passes it to addToZip. addToZip recurses through
 * folders and names each entry by its absolute path with that prefix removed. An I/O error on one
 * path is logged and the loop moves on to the next.
 */
package com.galvano.archive;

import com.galvano.log.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩至Zip文件.
 *
 */
public final class ZipArchiver
{

	/**
	 * When set, the last folder of a root prefix is dropped, so entries keep that folder as their
	 * top level: "/sdcard/a/" becomes "/sdcard/", giving "a/x.txt" instead of "x.txt".
	 */
	private static boolean stripLastDir = false;

	/**
	 * 压缩成ZIP
	 * 
	 * @param pathArr
	 *            待压缩的文件或文件夹列表，同级目录列表
	 * @param zipFile
	 *            压缩完成的Zip路径
	 * @param comments
	 *            压缩文件的注解
	 * @throws FileNotFoundException
	 *             无法创建Zip文件时抛出异常
	 */
	public static void createZip(final String[] pathArr, final String zipFile, final String comments)
			throws FileNotFoundException
	{

		FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
		CheckedOutputStream checkedOutputStream = new CheckedOutputStream(fileOutputStream, new CRC32());
		ZipOutputStream zipOutputStream = new ZipOutputStream(checkedOutputStream);
		// Closing this outer stream at the end closes the whole chain, and closing the
		// ZipOutputStream writes the central directory and the comment.
		BufferedOutputStream out = new BufferedOutputStream(zipOutputStream);

		zipOutputStream.setComment(comments);

		final int level = Deflater.BEST_COMPRESSION;
		zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
		zipOutputStream.setLevel(level);

		for (int i = 0; i < pathArr.length; i++)
		{
			File curFile = new File(pathArr[i]);
			if (!curFile.exists() || !curFile.canRead())
			{
				continue;
			}

			// 如果是一个空的目录，则跳过
			if (curFile.isDirectory())
			{
				String[] fileList = curFile.list();
				if (fileList == null || fileList.length == 0)
				{
					continue;
				}
			}

			String curPath = pathArr[i].replaceAll("////", "/");
			String rootPath = "";
			if (curFile.isFile())
			{
				// For a file the prefix is its parent folder, e.g. "/sdcard/a/f.txt" gives
				// "/sdcard/a/" and the entry name "f.txt".
				rootPath = curPath.substring(0, curPath.lastIndexOf("/") + 1);
			}
			else
			{
				rootPath = curPath.replaceAll("/$", "") + "/";
			}

			// A prefix whose first slash is its last character, such as "a/" or "/", is never
			// stripped.
			if (rootPath.indexOf("/") != rootPath.length() - 1 && stripLastDir)
			{
				rootPath = rootPath.replaceAll("[^/]+/$", "");
			}

			try
			{
				addToZip(zipOutputStream, out, curFile, rootPath);
			}
			catch (IOException e1)
			{
				DebugLog.log("Feedback", e1.toString());
			}

		}

		try
		{
			out.close();
		}
		catch (IOException e)
		{
			DebugLog.log("Feedback", e.toString());
		}
	}

	private static void addToZip(ZipOutputStream zipOutputStream, BufferedOutputStream out, File curFile, String rootPath)
			throws IOException
	{

		String curName = curFile.getAbsolutePath();
		curName = curName.replaceAll("////", "/").replaceAll("//", "/");
		if (curFile.isDirectory())
		{
			// The trailing slash lets the root folder itself, which equals rootPath, reduce to an
			// empty name.
			curName = curName.replaceAll("/$", "") + "/";
		}

		curName = curName.replace(rootPath, "");
		curName = curName.replaceAll("/$", "");

		if (curFile.isDirectory())
		{
			// An empty name is the root folder given to createZip, which gets no entry; nested
			// folders get a "/"-ended entry, so even empty ones appear in the archive.
			if (!"".equals(curName))
			// 空文件夹的处理
			{
				zipOutputStream.putNextEntry(new ZipEntry(curName + "/"));
			}
			File[] subFileArr = curFile.listFiles();
			if (null != subFileArr)
			{
				for (int i = 0; i < subFileArr.length; i++)
				{
					addToZip(zipOutputStream, out, subFileArr[i], rootPath);
				}
			}

		}
		else
		{
			BufferedInputStream origin = new BufferedInputStream(new FileInputStream(curFile));
			try
			{
			ZipEntry zipEntry = new ZipEntry(curName);
			zipOutputStream.putNextEntry(zipEntry);
			byte data[] = new byte[1024];
			int count = 0;
			count = origin.read(data);
			while (count != -1)
			{
				out.write(data, 0, count);
				count = origin.read(data);
			}
			// Flushing moves the buffered bytes into the current entry; otherwise they would be
			// written after the next putNextEntry and land in the wrong entry.
			out.flush();
			}
			finally
			{
				origin.close();
			}
		}

	}
}
