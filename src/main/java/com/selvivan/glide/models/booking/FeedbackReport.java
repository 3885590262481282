package com.selvivan.glide.models.booking;

import android.content.Context;
import android.text.TextUtils;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.StringUtils;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One damage of a vehicle: where (area), what (type), a comment and a photo. A report made on
 * the phone keeps its photo in a local file until it is uploaded; reports read from the server
 * carry the photo's URLs.
 */
@JsonObject
public class FeedbackReport {

    @JsonField
    public String id;

    @JsonField
    public long localId;

    @JsonField
    public String vehicleId;

    @JsonField
    public String area;

    @JsonField
    public String type;

    @JsonField
    public String comment;

    @JsonField
    public String localFilePath;

    @JsonField
    public String fileId;

    @JsonField
    public String fileUrl;

    @JsonField
    public String fileThumbnailUrl;

    @JsonField(typeConverter = StringFromDateTimeConverter.class)
    public DateTime createdDate;

    /**
     * Damage areas by vehicle part. Each key is also the name of its string resource.
     */
    public static final String[] FRONT_AREAS = {"FRONT_BUMPER", "HOOD", "WINDSHIELD", "FRONT_LIGHTS"};
    public static final String[] RIGHT_AREAS = {"RIGHT_FRONT_DOOR", "RIGHT_REAR_DOOR", "RIGHT_MIRROR", "RIGHT_WHEELS"};
    public static final String[] BACK_AREAS = {"REAR_BUMPER", "TRUNK", "REAR_WINDOW", "REAR_LIGHTS"};
    public static final String[] LEFT_AREAS = {"LEFT_FRONT_DOOR", "LEFT_REAR_DOOR", "LEFT_MIRROR", "LEFT_WHEELS"};
    public static final String[] OTHER_AREAS = {"ROOF", "INTERIOR", "OTHER"};
    public static final String[] ALL_DAMAGE_AREAS = concat(FRONT_AREAS, RIGHT_AREAS, BACK_AREAS, LEFT_AREAS, OTHER_AREAS);
    /**
     * Damage types. Each key is also the name of its string resource.
     */
    public static final String[] ALL_DAMAGE_TYPES = {"SCRATCH", "DENT", "CRACK", "BROKEN", "MISSING_PART", "DIRT", "OTHER"};

    private static final AtomicLong NEXT_LOCAL_ID = new AtomicLong(System.currentTimeMillis());

    /**
     * Each new report gets its own local id, which tells reports of one feedback apart before
     * the server has seen them. Parsed JSON overwrites it when it carries one.
     */
    public FeedbackReport() {
        localId = NEXT_LOCAL_ID.incrementAndGet();
    }

    private static String[] concat(String[]... parts) {
        List<String> all = new ArrayList<>();
        for (String[] part : parts) {
            all.addAll(Arrays.asList(part));
        }
        return all.toArray(new String[0]);
    }

    /**
     * The part an area belongs to; OTHER for an unknown or null area.
     */
    public static VehiclePart getVehiclePartFromArea(String area) {
        if (Arrays.asList(FRONT_AREAS).contains(area)) {
            return VehiclePart.FRONT;
        } else if (Arrays.asList(RIGHT_AREAS).contains(area)) {
            return VehiclePart.RIGHT;
        } else if (Arrays.asList(BACK_AREAS).contains(area)) {
            return VehiclePart.BACK;
        } else if (Arrays.asList(LEFT_AREAS).contains(area)) {
            return VehiclePart.LEFT;
        }
        return VehiclePart.OTHER;
    }

    /**
     * Every area, those of the given part first.
     */
    public static String[] sortedDamageAreasForVehiclePart(VehiclePart vehiclePart) {
        List<String> first = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (String area : ALL_DAMAGE_AREAS) {
            (getVehiclePartFromArea(area) == vehiclePart ? first : rest).add(area);
        }
        first.addAll(rest);
        return first.toArray(new String[0]);
    }

    public VehiclePart getVehiclePart() {
        return getVehiclePartFromArea(area);
    }

    public String getDamageAreaTranslated(Context context) {
        return StringUtils.getStringResourceByName(context, area);
    }

    public String getDamageTypeTranslated(Context context) {
        return StringUtils.getStringResourceByName(context, type);
    }

    public boolean hasLocalImage() {
        return !TextUtils.isEmpty(localFilePath);
    }

    /**
     * A photo taken on the phone and not uploaded yet.
     */
    public boolean needsUpload() {
        return hasLocalImage() && TextUtils.isEmpty(fileId);
    }

    public String getId() {
        return id;
    }

    public long getLocalId() {
        return localId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileThumbnailUrl() {
        return fileThumbnailUrl;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }
}
