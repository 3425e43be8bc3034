/*
 * Imports photos and videos from a content URI or a file into the app's evidence directory and
 * returns a Stored record holding the slash-separated path relative to that directory, the MIME
 * type, the media type, a SHA-256 hex digest and the byte size. Lease imports go under
 * lease_<id>/<phase>. There, images are decoded, downsampled, rotated per EXIF, stamped with a
 * phase label and time, and re-encoded as JPEG, while videos are copied byte for byte. Room
 * imports under room_<id>/listing always copy bytes and hash while streaming. resolve maps a
 * stored relative path back to a file, rejecting anything outside the root, and delete builds on
 * it.
 */
package com.elteren.rentmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

public final class EvidenceStore {
 /**
  * 2^30 bytes. The streaming copies throw only once the running total passes it, so a file of
  * exactly this size is accepted.
  */
 private static final long MAX_BYTES = 1073741824L;
 /**
  * The constructor takes path, MIME, media type, digest, size, which is not the field declaration
  * order, and every caller passes arguments in that constructor order.
  */
 public static final class Stored { public final String relativePath, sha256, mimeType, mediaType; public final long sizeBytes; Stored(String p,String m,String mt,String s,long b){relativePath=p;mimeType=m;mediaType=mt;sha256=s;sizeBytes=b;} }
 private EvidenceStore(){}
 /**
  * A non-blank requested MIME wins over the resolver's type, and a missing type becomes
  * application/octet-stream. Anything not starting with video/ is treated as IMAGE and must decode
  * as a bitmap, and an image's returned MIME is always image/jpeg.
  */
 public static Stored importUri(Context c, Uri uri, long leaseId, String phase, String requested) throws Exception {
  if (c==null || uri==null || leaseId<=0) throw new IllegalArgumentException("影像参数无效");
  String mime=requested==null||requested.trim().isEmpty()?c.getContentResolver().getType(uri):requested; if (mime==null) mime="application/octet-stream";
  // For example, lease 12 with phase MOVE_OUT lands in lease_12/move_out under the evidence root.
  String media=mime.toLowerCase(Locale.ROOT).startsWith("video/")?"VIDEO":"IMAGE"; String safePhase=safePhase(phase); AppStorage.ensure(c); File root=AppStorage.evidence(c); File dir=new File(new File(root,"lease_"+leaseId),safePhase.toLowerCase(Locale.ROOT)); if(!dir.exists()&&!dir.mkdirs()) throw new IOException("无法创建影像目录");
  String stamp=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); File out;
  // The name is the current millisecond plus a 32-hex-digit UUID with dashes removed, so two
  // imports in the same millisecond still get distinct names.
  if("IMAGE".equals(media)){ out=new File(dir,System.currentTimeMillis()+"_"+UUID.randomUUID().toString().replace("-","")+".jpg"); writeWatermarkedImageFromUri(c,uri,out,safePhase,stamp); mime="image/jpeg"; }
  else { String ext=extensionFor(mime,media); out=new File(dir,System.currentTimeMillis()+"_"+UUID.randomUUID().toString().replace("-","")+ext); copyUri(c,uri,out); }
  // The digest is computed by re-reading the written file, so for images it covers the watermarked
  // JPEG, not the source bytes.
  long size=out.length(); if(size<=0){ out.delete(); throw new IOException("影像文件为空"); } String rel=root.toPath().relativize(out.toPath()).toString().replace(File.separatorChar,'/'); return new Stored(rel,mime,media,sha256(out),size);
 }


 /**
  * Unlike importUri, images are not re-encoded here; the bytes are copied as-is and the extension
  * comes from extensionFor.
  */
 public static Stored importRoomUri(Context c, Uri uri, long roomId, String requested) throws Exception {
  if (c==null || uri==null || roomId<=0) throw new IllegalArgumentException("房间影像参数无效");
  String mime=requested==null||requested.trim().isEmpty()?c.getContentResolver().getType(uri):requested;
  if(mime==null)mime="application/octet-stream";
  String media=mime.toLowerCase(Locale.ROOT).startsWith("video/")?"VIDEO":"IMAGE";
  String ext=extensionFor(mime,media);
  AppStorage.ensure(c); File root=AppStorage.evidence(c);
  File dir=new File(new File(root,"room_"+roomId),"listing");
  if(!dir.exists()&&!dir.mkdirs()) throw new IOException("无法创建房间影像目录");
  File out=new File(dir,System.currentTimeMillis()+"_"+UUID.randomUUID().toString().replace("-","")+ext);
  // Hashing happens in the copy loop, so the digest and the returned size both describe exactly
  // the bytes written.
  MessageDigest digest=MessageDigest.getInstance("SHA-256"); long total=0L;
  try(java.io.InputStream in=c.getContentResolver().openInputStream(uri); BufferedOutputStream outStream=new BufferedOutputStream(new FileOutputStream(out))){
   if(in==null) throw new IOException("无法读取影像"); byte[] buffer=new byte[65536]; int n;
   // The limit is checked before the chunk is written, and the catch below removes the partial
   // file on this or any other failure.
   while((n=in.read(buffer))!=-1){ total+=n; if(total>MAX_BYTES) throw new IOException("单个影像文件不能超过1GB"); digest.update(buffer,0,n); outStream.write(buffer,0,n);} }
  catch(Exception e){ out.delete(); throw e; }
  if(total<=0){ out.delete(); throw new IOException("影像文件为空"); }
  String rel=root.toPath().relativize(out.toPath()).toString().replace(File.separatorChar,'/');
  return new Stored(rel,mime,media,hex(digest.digest()),total);
 }
 /**
  * A null requested type becomes application/octet-stream, but unlike the URI path a blank string
  * is kept as-is and treated as IMAGE, with no resolver lookup.
  */
 public static Stored importFile(Context c, File source, long leaseId, String phase, String requested) throws Exception {
  if (c==null || source==null || !source.exists() || leaseId<=0) throw new IllegalArgumentException("invalid media");
  String mime = requested==null?"application/octet-stream":requested;
  String media = mime.toLowerCase(java.util.Locale.ROOT).startsWith("video/") ? "VIDEO" : "IMAGE";
  String safePhase = safePhase(phase); AppStorage.ensure(c); File root=AppStorage.evidence(c);
  File dir=new File(new File(root,"lease_"+leaseId),safePhase.toLowerCase(java.util.Locale.ROOT));
  if(!dir.exists()&&!dir.mkdirs()) throw new IOException("media directory unavailable");
  String stamp=java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); File out;
  if("IMAGE".equals(media)){out=new File(dir,System.currentTimeMillis()+"_"+java.util.UUID.randomUUID().toString().replace("-","")+".jpg");writeWatermarkedImageFromFile(source,out,safePhase,stamp);mime="image/jpeg";}
  else {String ext=extensionFor(mime,media);out=new File(dir,System.currentTimeMillis()+"_"+java.util.UUID.randomUUID().toString().replace("-","")+ext);copyFile(source,out);}
  long size=out.length(); if(size<=0){out.delete();throw new IOException("empty media");}
  String rel=root.toPath().relativize(out.toPath()).toString().replace(File.separatorChar,'/');
  return new Stored(rel,mime,media,sha256(out),size);
 }

 /**
  * Mirrors importRoomUri, reading from a file instead of a content URI, with the same size limit
  * and empty-file handling.
  */
 public static Stored importRoomFile(Context c, java.io.File source, long roomId, String requested) throws Exception {
  if (c == null || source == null || !source.exists() || roomId <= 0) throw new IllegalArgumentException("invalid room media");
  String mime = requested == null ? "application/octet-stream" : requested;
  String media = mime.toLowerCase(java.util.Locale.ROOT).startsWith("video/") ? "VIDEO" : "IMAGE";
  String ext = extensionFor(mime, media);
  AppStorage.ensure(c);
  java.io.File root = AppStorage.evidence(c);
  java.io.File dir = new java.io.File(new java.io.File(root, "room_" + roomId), "listing");
  if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("room media directory unavailable");
  java.io.File out = new java.io.File(dir, System.currentTimeMillis() + "_" + java.util.UUID.randomUUID().toString().replace("-", "") + ext);
  java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
  long total = 0;
  try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(source));
       java.io.BufferedOutputStream output = new java.io.BufferedOutputStream(new java.io.FileOutputStream(out))) {
   byte[] buffer = new byte[65536]; int read;
   while ((read = in.read(buffer)) != -1) {
    total += read;
    if (total > MAX_BYTES) throw new java.io.IOException("media too large");
    digest.update(buffer, 0, read); output.write(buffer, 0, read);
   }
  } catch (Exception e) { out.delete(); throw e; }
  if (total <= 0) { out.delete(); throw new java.io.IOException("empty media"); }
  String rel = root.toPath().relativize(out.toPath()).toString().replace(java.io.File.separatorChar, '/');
  return new Stored(rel, mime, media, hex(digest.digest()), total);
 }

 /**
  * Same limit and empty checks as the room imports but without hashing; importUri hashes
  * afterwards via sha256. copyFile below is its file-based twin.
  */
 private static void copyUri(Context c,Uri uri,File out)throws Exception{long total=0;try(InputStream in=c.getContentResolver().openInputStream(uri);BufferedOutputStream outStream=new BufferedOutputStream(new FileOutputStream(out))){if(in==null)throw new IOException("无法读取影像");byte[]buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1){total+=n;if(total>MAX_BYTES)throw new IOException("单个影像文件不能超过1GB");outStream.write(buffer,0,n);}}catch(Exception e){out.delete();throw e;}if(total<=0){out.delete();throw new IOException("影像文件为空");}}
 private static void copyFile(java.io.File source,java.io.File out)throws Exception{long total=0;try(java.io.InputStream in=new java.io.BufferedInputStream(new java.io.FileInputStream(source));java.io.BufferedOutputStream outStream=new java.io.BufferedOutputStream(new java.io.FileOutputStream(out))){byte[]buffer=new byte[65536];int n;while((n=in.read(buffer))!=-1){total+=n;if(total>MAX_BYTES)throw new java.io.IOException("media too large");outStream.write(buffer,0,n);}}catch(Exception e){out.delete();throw e;}if(total<=0){out.delete();throw new java.io.IOException("empty media");}}

 /**
  * Lets decodeSampled open the source twice, since the bounds pass consumes the first stream.
  */
 private interface InputStreamProvider { InputStream open() throws Exception; }
 private static Bitmap decodeSampled(InputStreamProvider provider) throws Exception {
  BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; try(InputStream in=provider.open()){BitmapFactory.decodeStream(in,null,bounds);}
  // If the bounds pass cannot read the image, outWidth is -1 and the clamp yields 1, so sample
  // stays 1 and the real decode below then fails with its own error.
  int width=Math.max(1,bounds.outWidth), height=Math.max(1,bounds.outHeight), sample=1, limit=4096;
  // halve the decode size until the longer side fits the limit
  while(Math.max(width/sample,height/sample)>limit)sample*=2;
  // For example, a 9000x6000 image tries sample 1 (9000), then 2 (4500), then stops at 4 (2250),
  // which the decoder applies as a power-of-two reduction.
  BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=sample; options.inPreferredConfig=Bitmap.Config.ARGB_8888;
  try(InputStream in=provider.open()){Bitmap result=BitmapFactory.decodeStream(in,null,options); if(result==null)throw new IOException("图片无法读取"); return result;}
 }
 /**
  * Transpose, transverse, normal and unknown modes fall to the default and return the input
  * untouched. The input is recycled only when createBitmap actually produced a new bitmap.
  */
 private static Bitmap orient(Bitmap source,int mode){ Matrix m=new Matrix(); switch(mode){case ExifInterface.ORIENTATION_ROTATE_90:m.postRotate(90);break; case ExifInterface.ORIENTATION_ROTATE_180:m.postRotate(180);break; case ExifInterface.ORIENTATION_ROTATE_270:m.postRotate(270);break; case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.postScale(-1,1);break; case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.postScale(1,-1);break; default:return source;} Bitmap out=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),m,true); if(out!=source)source.recycle(); return out; }
 /**
  * Only MOVE_OUT gets the move-out label; MOVE_IN and ROOM_SNAPSHOT share the other one.
  */
 private static String phaseLabel(String p){return "MOVE_OUT".equals(p)?"退租验收证据":"出租开始证据";}
 /**
  * The copy makes the bitmap mutable for drawing. Margin and text size scale with width but have
  * floors: at 3000 px the margin is about 42.9 and the size about 78.9, giving a panel about 252
  * px tall, anchored one margin above the bottom-left corner. The second line is drawn unbolded at
  * 0.88 of the size.
  */
 private static Bitmap watermark(Bitmap source,String phase,String stamp){Bitmap out=source.copy(Bitmap.Config.ARGB_8888,true);if(out!=source)source.recycle();android.graphics.Canvas canvas=new android.graphics.Canvas(out);float margin=Math.max(18,out.getWidth()/70f),size=Math.max(26,out.getWidth()/38f);Paint text=new Paint(Paint.ANTI_ALIAS_FLAG);text.setColor(Color.WHITE);text.setTextSize(size);text.setFakeBoldText(true);Paint panel=new Paint(Paint.ANTI_ALIAS_FLAG);panel.setColor(Color.argb(165,0,0,0));String line1="房东管家 · "+phaseLabel(phase),line2=stamp;float width=Math.max(text.measureText(line1),text.measureText(line2))+margin*2;float height=size*2.65f+margin;float top=out.getHeight()-height-margin;canvas.drawRoundRect(new android.graphics.RectF(margin,top,margin+width,top+height),18,18,panel);canvas.drawText(line1,margin*2,top+size+margin*.25f,text);text.setFakeBoldText(false);text.setTextSize(size*.88f);canvas.drawText(line2,margin*2,top+size*2.15f+margin*.25f,text);return out;}
/**
 * Opens yet another stream for the tag. Any failure, including a null stream, yields
 * ORIENTATION_NORMAL, so a missing or unreadable tag never aborts an import.
 */
private static int exifUri(Context c,Uri uri){try{try(java.io.InputStream in=c.getContentResolver().openInputStream(uri)){return in==null?ExifInterface.ORIENTATION_NORMAL:new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}}catch(Exception e){return ExifInterface.ORIENTATION_NORMAL;}}
/**
 * File variant, with the same fallback to ORIENTATION_NORMAL on any exception.
 */
private static int exifFile(File file){try{return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(Exception e){return ExifInterface.ORIENTATION_NORMAL;}}
/**
 * Each step recycles its input, and the final bitmap is recycled even if compress fails; a failed
 * write deletes the partial file, as the copy paths do. The
 * rotation is applied to the pixels because the re-encoded JPEG does not carry the source's
 * orientation tag.
 */
private static void writeWatermarkedImageFromUri(Context context,Uri uri,File out,String phase,String stamp)throws Exception{Bitmap decoded=decodeSampled(()->context.getContentResolver().openInputStream(uri));Bitmap oriented=orient(decoded,exifUri(context,uri));Bitmap marked=watermark(oriented,phase,stamp);try(OutputStream output=new BufferedOutputStream(new FileOutputStream(out))){if(!marked.compress(Bitmap.CompressFormat.JPEG,92,output))throw new IOException("图片保存失败");}catch(Exception e){out.delete();throw e;}finally{marked.recycle();}}
/**
 * File counterpart of the URI writer, following the same decode, orient, watermark and JPEG
 * quality 92 steps, with a fresh buffered file stream for each decode pass.
 */
private static void writeWatermarkedImageFromFile(File source,File out,String phase,String stamp)throws Exception{Bitmap decoded=decodeSampled(()->new BufferedInputStream(new FileInputStream(source)));Bitmap oriented=orient(decoded,exifFile(source));Bitmap marked=watermark(oriented,phase,stamp);try(OutputStream output=new BufferedOutputStream(new FileOutputStream(out))){if(!marked.compress(Bitmap.CompressFormat.JPEG,92,output))throw new IOException("图片保存失败");}catch(Exception e){out.delete();throw e;}finally{marked.recycle();}}
 /**
  * Reads in 64 KiB chunks and returns 64 lowercase hex characters.
  */
 private static String sha256(File file)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new BufferedInputStream(new FileInputStream(file))){byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)d.update(b,0,n);}return hex(d.digest());}
 /**
  * Both sides are canonicalized before the prefix test, so a path like ../x that resolves outside
  * the root fails. Appending the separator also rejects the root itself and any sibling whose name
  * merely begins with the root's name.
  */
 public static File resolve(Context c,String relativePath) throws IOException { if(relativePath==null||relativePath.trim().isEmpty())throw new IOException("影像路径为空"); AppStorage.ensure(c); File root=AppStorage.evidence(c).getCanonicalFile(); File out=new File(root,relativePath).getCanonicalFile(); if(!out.getPath().startsWith(root.getPath()+File.separator))throw new IOException("影像路径无效"); return out; }
 /**
  * A file that is already gone counts as success. An invalid path or a failed delete yields false
  * instead of an exception.
  */
 public static boolean delete(Context c,String relativePath){try{File f=resolve(c,relativePath);return !f.exists()||f.delete();}catch(Exception e){return false;}}
 public static File root(Context c){AppStorage.ensure(c);return AppStorage.evidence(c);}
 /**
  * Null or any unrecognized phase becomes MOVE_IN, so lease directories only ever take one of
  * three names.
  */
 private static String safePhase(String p){return "MOVE_OUT".equals(p)?"MOVE_OUT":("ROOM_SNAPSHOT".equals(p)?"ROOM_SNAPSHOT":"MOVE_IN");}
 /**
  * Substring tests run in order, so image/heif gives .heic and video/quicktime gives .mov.
  * Unmatched videos get .mp4 and unmatched images get .jpg.
  */
 private static String extensionFor(String m,String media){String s=m.toLowerCase(Locale.ROOT);if(s.contains("png"))return".png";if(s.contains("webp"))return".webp";if(s.contains("heic")||s.contains("heif"))return".heic";if("VIDEO".equals(media)){if(s.contains("quicktime"))return".mov";if(s.contains("webm"))return".webm";return".mp4";}return".jpg";}
 /**
  * The & 255 stops negative bytes from sign-extending, so byte -1 becomes "ff", not a longer
  * string.
  */
 private static String hex(byte[] a){StringBuilder b=new StringBuilder(a.length*2);for(byte x:a)b.append(String.format(Locale.ROOT,"%02x",x&255));return b.toString();}
}
