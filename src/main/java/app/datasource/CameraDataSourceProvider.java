package app.datasource;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ApplicationContext;

public class CameraDataSourceProvider extends BaseDataSourceProvider {

    private com.obsavio.android.container.RootView container;
    private ArrayList<String> filePaths = null;

    public CameraDataSourceProvider(DataSource datasource) {
        super(datasource);
    }

    @Override
    public void clear() {

    }

    @Override
    public int getResultCount() {
        return filePaths == null ? 0 : filePaths.size();
    }

    @Override
    public List<Object> getRequests() {
        return null;
    }

    @Override
    public void loadData(com.obsavio.android.container.RootView node, String url, String items_expression, boolean isData) {
        container = node;
        if(isData) {
            throw new UnsupportedOperationException(String.format("Camera data sources do not support setting the 'data' attribute."));
        }

        String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + items_expression;

        String where = null;
        // The media store's bucket_id for a folder matches the hash of its lowercased path, so a
        // name such as Holidays keeps only images under Pictures/Holidays. A null name or "Camera
        // Roll" leaves the filter null, which returns every external image.
        String bucketHash = String.valueOf(dirName.toLowerCase().hashCode());
        if(items_expression != null && !items_expression.equals("Camera Roll")) {
            where = "bucket_id = " + bucketHash;
        }

        Context context = ApplicationContext.getContext();
        Cursor cursor = null;
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {  MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE}, where, null, null);

        // Of the projected columns, only DATA, the file path, is read into the list.
        filePaths = new ArrayList<String>(cursor.getCount());
        if (cursor.moveToFirst()) {
            final int path = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            do {
                String filePath = cursor.getString(path);
                filePaths.add(filePath);
            } while (cursor.moveToNext());
        }
        cursor.close();
        this.context.fireQueryComplete();
    }

    @Override
    public void executeQuery(com.obsavio.android.container.RootView node, String url, String items_expression) {
        loadData(node, url, items_expression, false);
    }

    @Override
    public void setInteractionResponse(String response) {

    }

    @Override
    public Map<String, String> getItemInfo(int index) {
        HashMap itemInfo = new HashMap();
        // Takes a 0-based index but reports it 1-based as dataSourceIndex, so index 0 gives "1",
        // which matches the numbering getItemProperty expects.
        itemInfo.put("url", "file://" + filePaths.get(index));
        itemInfo.put("dataSourceIndex", String.valueOf(index+1));
        return itemInfo;
    }

    @Override
    public String getItemProperty(String name, int index) {
        // Valid indexes run from 1 to the list size. Out-of-range or pre-load requests return an
        // empty string, while a valid index with any name other than url returns null.
        if(this.filePaths == null || index > this.filePaths.size() || index < 1) {
            return "";
        } else {
            if(name.toLowerCase().equals("url")) {
                return "file://" + filePaths.get(index - 1);
            }
            return null;
        }
    }
}
