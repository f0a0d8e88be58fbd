/*
 * Turns a face photo into an aged version and writes it to the app cache. warpFaceImage loads the
 * image and deforms a MeshGrid around FaceDetector landmarks. It renders a colored effect layer
 * through ContourBuilder and blendSmoothImages, draws that layer through the mesh, multiplies
 * age-specific dark-spot drawables over it, and saves the result. Face geometry and sampled colors
 * live in static fields shared by every call, so the steps must run in warpFaceImage's order:
 * buildWarpMesh fills the centers and roll angle, and computeFeatureRegions (via applyFaceEffects)
 * fills the colors and gray levels before drawDarkSpots reads both.
 */
package com.syneno.function.camera.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.android.absbase.helper.log.Logger;
import com.syneno.R;
import com.syneno.app.AppApplication;
import com.syneno.function.camera.face.FaceDetector;
import com.syneno.function.camera.outline.ContourBuilder;
import com.syneno.function.camera.outline.ImageSize;
import com.syneno.function.camera.outline.MeshGrid;
import com.syneno.function.camera.outline.Point2;
import com.syneno.function.camera.outline.Region2;
import com.syneno.function.camera.outline.Rgb;
import com.syneno.media.BitmapLoader;

import java.io.File;
import java.util.UUID;

import kotlin.Pair;

/**
 * 面部特效处理器：负责网格变形及效果应用
 */
public class FaceEffectProcessor {

    private static String TAG = FaceEffectProcessor.class.getName();

    /**
     * Landmark centers with Y flipped (height minus y), written by buildWarpMesh and read by
     * drawDarkSpots to anchor each overlay, so drawDarkSpots must not run before buildWarpMesh.
     */
    private static Point2 leftEyeCenter;

    private static Point2 rightEyeCenter;

    private static Point2 noseCenter;

    private static Point2 chinCenter;

    /**
     * Negated angle of the eye-to-eye vector in degrees, set in buildWarpMesh; drawDarkSpots
     * rotates the canvas by it so every overlay follows the head tilt.
     */
    private static float rollDegrees;

    /**
     * Sampling rectangles set by computeFeatureRegions; the four gray regions below are built with
     * the same geometry as these four color regions.
     */
    private static Region2 leftEyeRegion;

    private static Region2 leftCheekRegion;

    private static Region2 rightEyeRegion;

    private static Region2 rightCheekRegion;

    private static Region2 leftEyeGrayRegion;

    private static Region2 leftCheekGrayRegion;

    private static Region2 rightEyeGrayRegion;

    private static Region2 rightCheekGrayRegion;

    /**
     * Tint colors for the overlays: the eye-region averages blended with the cheek averages, or
     * replaced by the cheek averages when shifted is set.
     */
    private static Rgb leftEyeData;

    private static Rgb rightEyeData;

    /**
     * Holds the average gray level of the left sample, not a position; drawOffsetPart adds it into
     * its color-shift starting value.
     */
    private static int offsetX;

    /**
     * Average gray level of the right sample, used like offsetX for the right side.
     */
    private static int offsetY;

    /**
     * Average luminance of the whole face image, used as the pivot of the final contrast pass in
     * drawDarkSpots.
     */
    private static int maskValue;

    /**
     * Set to true when computeFeatureRegions switches to the cheek samples; handed to
     * ContourBuilder as its mirrored flag.
     */
    static boolean shifted;

    /**
     * Modes for drawOffsetPart: MODE_LEFT and MODE_RIGHT copy one side's color and start value to
     * both sides, while MODE_BOTH matches neither check and keeps each side's own.
     */
    private static int MODE_LEFT = 1;

    private static int MODE_RIGHT = 2;

    private static int MODE_BOTH = 3;

    /**
     * 对人脸图片做网格变形并绘制效果，然后保存到缓存目录
     *
     * @param path 图片路径
     * @param age 年龄（70 或其他）
     * @return 保存路径及结果信息
     */
    public static Pair<String, String> warpFaceImage(Context context, String path, int age) {
        // Returns the pair from saveBitmapToCache, (path, "success"), or (null, message) when any
        // step throws; the exception is logged first.
        try {
            Bitmap bitmap = BitmapLoader.loadBitmap(path, -1, -1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Blank target with the source's size and config; the warped layer and dark spots are
            // drawn onto it, and drawDarkSpots returns a processed copy of it.
            Bitmap newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());

            // 创建MeshGrid
            int div = width / 30;
            // Cells are width / 30 pixels square, so the grid is about 30 columns wide: a
            // 900-pixel-wide photo gets 30-pixel cells.
            MeshGrid meshGrid = new MeshGrid(width, height);
            meshGrid.setCellSize(new ImageSize(div, div));
            meshGrid.build();
            // 将人脸添加到网格中
            buildWarpMesh(context, meshGrid, width, height);

            // 画布准备
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            // 网格顶点
            float[] verts = meshGrid.mesh.vertices;
            // verts is the mesh's own vertex array, so the loops below rewrite it in place; origs
            // is a snapshot so each pass reads values it has not yet overwritten.
            float[] origs = verts.clone();

            // 镜像图像获取 verts[] 数组
            for (int yy = 0; yy < meshGrid.rows + 1; yy++) {
                for (int xx = 0; xx < meshGrid.columns + 1; xx++) {
                    verts[2 * (yy * (meshGrid.columns + 1) + xx)] =
                            origs[2 * ((meshGrid.rows - yy) * (meshGrid.columns + 1) + (meshGrid.columns - xx))];
                    verts[2 * (yy * (meshGrid.columns + 1) + xx) + 1] =
                            origs[2 * ((meshGrid.rows - yy) * (meshGrid.columns + 1) + xx) + 1];
                }
            }
            // intermediate transfer
            origs = verts.clone();

            // 把它放回原来的样子
            for (int yy = 0; yy < meshGrid.rows + 1; yy++) {
                for (int xx = 0; xx < meshGrid.columns + 1; xx++) {
                    verts[2 * (yy * (meshGrid.columns + 1) + xx)] =
                            origs[2 * (yy * (meshGrid.columns + 1) + (meshGrid.columns - xx))];
                }
            }

            // 从 [-1, 1] 映射到像素坐标
            for (int yy = 0; yy < meshGrid.rows + 1; yy++) {
                for (int xx = 0; xx < meshGrid.columns + 1; xx++) {
                    verts[2 * (yy * (meshGrid.columns + 1) + xx)] =
                            (0.5f + verts[2 * (yy * (meshGrid.columns + 1) + xx)] / 2) * width;
                    verts[2 * (yy * (meshGrid.columns + 1) + xx) + 1] =
                            height - (0.5f + verts[2 * (yy * (meshGrid.columns + 1) + xx) + 1] / 2) * height;
                }
            }

            // 画网格
            int resourceId = R.drawable.face_cloud_70;
            // Any age other than 70 picks the 50 set, here and in drawDarkSpots.
            if (age != 70) {
                resourceId = R.drawable.face_cloud_50;
            }

            // Samples colors from the source bitmap and returns the effect layer, or the source
            // bitmap itself when blendSmoothImages finds no effect.
            Bitmap effectBitmap = applyFaceEffects(context, width, height, bitmap, resourceId);

            // Draws the effect layer through the deformed vertex grid, columns by rows cells, onto
            // newBitmap, so the layer takes on buildWarpMesh's deformations.
            canvas.drawBitmapMesh(effectBitmap, meshGrid.columns, meshGrid.rows, verts, 0, null, 0,
                    paint);
            // 绘制暗斑并保存
            return saveBitmapToCache(context, drawDarkSpots(context, width, height, canvas, newBitmap, age));
        } catch (Exception e) {
            Logger.error(e);
            return new Pair<>(null, e.getMessage());
        }
    }

    /**
     * 通过检测到的面部地标初始化面部网格
     */
    public static void buildWarpMesh(Context context, MeshGrid meshGrid, int width, int height) {

        // Every landmark comes from FaceDetector's current face, so a face must already be
        // detected for this image; a landmark at y = 100 in a 1000-pixel-tall image is stored at
        // 900.
        ImageSize imageSize = new ImageSize(width, height);

        Logger.debug(TAG, "Detection points " + FaceDetector.getInstance(context).getFace());

        // 左眼中心
        Point2 leftEye = Point2.at(FaceDetector.getInstance(context).getFace().getLeftEye().x,
                FaceDetector.getInstance(context).getFace().getLeftEye().y);
        // 右眼中心
        Point2 rightEye = Point2.at(FaceDetector.getInstance(context).getFace().getRightEye().x,
                FaceDetector.getInstance(context).getFace().getRightEye().y);
        // 鼻子中心
        Point2 nose = Point2.at(FaceDetector.getInstance(context).getFace().getNose().x,
                FaceDetector.getInstance(context).getFace().getNose().y);
        // 下巴中心
        Point2 chin = Point2.at(FaceDetector.getInstance(context).getFace().getChin().x,
                FaceDetector.getInstance(context).getFace().getChin().y);

        Logger.debug(TAG, "imageSize width = " + imageSize.width + " height = " + imageSize.height);
        // 翻转Y坐标
        leftEyeCenter = Point2.at(leftEye.x, imageSize.height - (leftEye.y));
        rightEyeCenter = Point2.at(rightEye.x,
                imageSize.height - (rightEye.y));
        noseCenter = Point2.at(nose.x,
                imageSize.height - (nose.y));
        chinCenter = Point2.at(chin.x, imageSize.height - (chin.y));

        // 双眼向量、距离及鼻子相对于双眼中点的向量
        Point2 eyeVec = Point2.subtract(rightEyeCenter, leftEyeCenter);
        float eyeDistance = Point2.distance(leftEyeCenter, rightEyeCenter);
        // Level eyes give a roll of 0; the same value later rotates every overlay in
        // drawDarkSpots.
        rollDegrees = -(float) Math.toDegrees(Point2.angle(eyeVec));
        Point2 eyeMidpoint = Point2.midpoint(rightEyeCenter, leftEyeCenter);
        Point2 noseVec = Point2.subtract(noseCenter, eyeMidpoint);
        float noseDistance = Point2.distance(eyeMidpoint, noseCenter);
        float noseChinDistance = Point2.distance(noseCenter, chinCenter);

        Logger.debug(TAG, "scene = " + meshGrid);

        // Strength 0.7 holds for both chin and eye deformations until it is raised to 1 for the
        // nose and eye lines.
        meshGrid.setStrength(0.7f);

        // The left-chin line starts at the chin minus 0.8 eye vectors and minus 0.8 nose-to-chin
        // lengths along the nose direction, runs 0.2 of that length forward along it and 0.05 eye
        // vector further, and has radius 0.38 noseDistance.
        meshGrid.setMode(3);
        // 左下巴
        meshGrid.addLine(Point2.add(Point2.add(chinCenter, Point2.scale(eyeVec, -0.8f)),
                        Point2.scale(Point2.normalize(noseVec), -0.8f * noseChinDistance)),
                Point2.add(Point2.add(Point2.add(Point2.add(chinCenter,
                                        Point2.scale(eyeVec, -0.8f)),
                                        Point2.scale(Point2.normalize(noseVec), -0.8f * noseChinDistance)),
                                Point2.scale(Point2.normalize(noseVec), 0.2f * noseChinDistance)),
                        Point2.scale(eyeVec, -0.05f)), 0.38f * noseDistance);
        // 左眼
        meshGrid.setMode(2);
        Point2 p1 = Point2.add(leftEyeCenter, Point2.scale(noseVec, 0.6f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, -0.25f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, -0.06f));
        p1 = Point2.add(p1, Point2.scale(noseVec, 0.09f));
        // The eye deformation is a point at the eye center with radius 0.4 eyeDistance; commit
        // follows each chin-and-eye pair.
        meshGrid.addPoint(leftEyeCenter, 0.4f * eyeDistance);
        meshGrid.commit();

        // 右下巴
        meshGrid.setMode(3);
        // Right chin mirrors the left one with the eye-vector terms' signs reversed.
        Point2 p2 = Point2.add(Point2.add(chinCenter, Point2.scale(eyeVec, 0.8f)),
                Point2.scale(Point2.normalize(noseVec), -0.8f * noseChinDistance));
        meshGrid
                .addLine(p2, Point2.add(Point2.add(p2, Point2.scale(Point2.normalize(noseVec),
                        0.2f * noseChinDistance)),
                        Point2.scale(eyeVec, 0.05f)), 0.38f * noseDistance);
        // 右眼
        meshGrid.setMode(2);
        p1 = Point2.add(rightEyeCenter, Point2.scale(noseVec, 0.6f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, 0.25f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, 0.06f));
        p1 = Point2.add(p1, Point2.scale(noseVec, 0.09f));
        meshGrid.addPoint(rightEyeCenter, 0.4f * eyeDistance);
        meshGrid.commit();

        // 鼻梁
        meshGrid.setMode(1);
        meshGrid.setStrength(1f);
        // Ten pairs of short lines start eyeDistance / 2 before the nose along the eye direction
        // and step eyeDistance / 12, so the first sits at -0.5 and the last at +0.25 eyeDistance;
        // each starts 0.2 nose vectors back toward the eyes.
        for (int i = 0; i < 10; i++) {
            p1 = Point2.add(noseCenter, Point2.scale(Point2.normalize(eyeVec), -eyeDistance / 2));
            p1 = Point2.add(p1, Point2.scale(Point2.normalize(eyeVec), eyeDistance / 12 * i));
            p1 = Point2.add(p1, Point2.scale(noseVec, -0.2f));
            p2 = Point2.add(p1, Point2.scale(noseVec, 0.025f));
            meshGrid.addLine(p1, p2, 0.15f * noseDistance);

            // The second line of each pair sits 0.4 nose vectors past the first and points back by
            // 0.04.
            p2 = Point2.add(p1, Point2.scale(noseVec, 0.4f));
            meshGrid.addLine(p2, Point2.add(p2, Point2.scale(noseVec, -0.04f)), 0.15f * noseDistance);
        }

        // 眼睛周围的线段
        meshGrid.setMode(1);
        meshGrid.setStrength(1.0f);
        p1 = Point2.add(leftEyeCenter, Point2.scale(eyeVec, -0.3f));
        p1 = Point2.add(p1, Point2.scale(noseVec, -0.1f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.04f));
        meshGrid.addLine(p1, p2, 0.24f * noseDistance);
        p1 = Point2.add(rightEyeCenter, Point2.scale(eyeVec, 0.3f));
        p1 = Point2.add(p1, Point2.scale(noseVec, -0.1f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.04f));
        meshGrid.addLine(p1, p2, 0.24f * noseDistance);

        p1 = Point2.add(leftEyeCenter, Point2.scale(noseVec, -0.3f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, -0.42f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.06f));
        meshGrid.addLine(p1, p2, 0.3f * noseDistance);
        p1 = Point2.add(rightEyeCenter, Point2.scale(noseVec, -0.3f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, 0.42f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.06f));
        meshGrid.addLine(p1, p2, 0.3f * noseDistance);

        p1 = Point2.add(leftEyeCenter, Point2.scale(noseVec, -0.15f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, 0.0f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.0f));
        meshGrid.addLine(p1, p2, 0.15f * noseDistance);
        p1 = Point2.add(rightEyeCenter, Point2.scale(noseVec, -0.15f));
        p1 = Point2.add(p1, Point2.scale(eyeVec, 0.0f));
        p2 = Point2.add(p1, Point2.scale(noseVec, 0.0f));
        meshGrid.addLine(p1, p2, 0.15f * noseDistance);
    }

    /**
     * 根据面部数据添加效果
     */
    public static Bitmap applyFaceEffects(Context context, int screenWidth, int screenHeight, Bitmap faceImage,
                                          int attachmentId) {
        // Must run first: it fills leftEyeData, rightEyeData and shifted, which the builder reads
        // just below, and the gray levels that drawDarkSpots uses later.
        computeFeatureRegions(context, screenWidth, screenHeight, faceImage);

        ContourBuilder contourBuilder = new ContourBuilder();
        contourBuilder.image = faceImage;

        // The builder gets raw detector coordinates, not the Y-flipped centers kept by
        // buildWarpMesh.
        contourBuilder.center =
                Point2.of(FaceDetector.getInstance(context).getFace().getLeftEye().x,
                        FaceDetector.getInstance(context).getFace().getLeftEye().y);
        contourBuilder.pivot =
                Point2.of(FaceDetector.getInstance(context).getFace().getRightEye().x,
                        FaceDetector.getInstance(context).getFace().getRightEye().y);
        contourBuilder.anchor =
                Point2.of(FaceDetector.getInstance(context).getFace().getChin().x,
                        FaceDetector.getInstance(context).getFace().getChin().y);

        contourBuilder.leftColor = leftEyeData;
        contourBuilder.rightColor = rightEyeData;
        contourBuilder.mirrored = shifted;

        // Both renders use the same drawable, picked by age in warpFaceImage.
        Bitmap image = contourBuilder.createOutlineBitmap(context, attachmentId);
        Bitmap warpedImage = contourBuilder.renderStraightened(context, attachmentId);

        // 混合效果和背景图片
        Bitmap result = blendSmoothImages(faceImage, image, warpedImage, context);

        // Only the two intermediate renders are recycled; faceImage stays alive because the caller
        // still uses it and it may be the returned result.
        image.recycle();
        warpedImage.recycle();

        System.gc();

        return result;
    }

    /**
     * 计算面部取色区域，并提取颜色与亮度
     */
    public static void computeFeatureRegions(Context context, int imageWidth, int imageHeight, Bitmap faceImage) {
        // 左眼中心
        Point2 leftEye = Point2.at(FaceDetector.getInstance(context).getFace().getLeftEye().x,
                FaceDetector.getInstance(context).getFace().getLeftEye().y);
        // 右眼中心
        Point2 rightEye = Point2.at(FaceDetector.getInstance(context).getFace().getRightEye().x,
                FaceDetector.getInstance(context).getFace().getRightEye().y);
        // 与双眼连线垂直的方向
        Point2 eyeVector = Point2.perpendicular(Point2.subtract(rightEye, leftEye));
        // eyeVector is perpendicular to the eye line in raw detector coordinates, while
        // flippedEyeVector is the eye line after the Y flip; the regions mix both, and only the
        // flipped one's length sets the scale.
        ImageSize imageSize = new ImageSize(imageWidth, imageHeight);
        // 翻转Y坐标后的双眼向量
        Point2 flippedEyeVector = Point2.subtract(Point2.at(rightEye.x, imageSize.height - (rightEye.y)),
                Point2.at(leftEye.x, imageSize.height - (leftEye.y)));
        float eyeDistance = Point2.length(flippedEyeVector);
        BitmapProcessor processor = new BitmapProcessor(faceImage, 0.5f);
        // Sizes scale with eyeDistance: at 100, each region is 60 by 24 pixels, and cheeks sit 40
        // along the perpendicular and 5 along the eye line from their eye.
        float eyeScale = 0.60f;
        float w = eyeScale * eyeDistance;
        float eyeAspect = 0.24f;
        float h = eyeAspect * eyeDistance;
        float offset1 = 0.4f * eyeDistance;
        float offset2 = 0.05f * eyeDistance;
        // 定义取色区域
        // 左眼
        Point2 eye1 = Point2.add(leftEye, Point2.scale(Point2.normalize(eyeVector), -0.5f * eyeDistance));
        // Region2 gets the top-left corner as center minus half the size, truncated to int; each
        // eye region is centered half an eye distance against the perpendicular from its eye.
        leftEyeRegion = new Region2((int) (eye1.x - (w / 2.0f)),
                (int) (eye1.y - (h / 2.0f)), (int) w, (int) h);
        // 左颊
        eye1 = Point2.add(leftEye, Point2.scale(Point2.normalize(eyeVector), offset1));
        // Left cheek is pushed back 0.05 eye distance along the flipped eye line; the right cheek
        // is pushed forward by the same amount.
        eye1 = Point2.add(eye1, Point2.scale(Point2.normalize(flippedEyeVector), -offset2));
        leftCheekRegion = new Region2((int) (eye1.x - (w / 2.f)),
                (int) (eye1.y - (h / 2F)), (int) w, (int) h);
        // 右眼
        eye1 = Point2.add(rightEye, Point2.scale(Point2.normalize(eyeVector), -0.5f * eyeDistance));
        rightEyeRegion = new Region2((int) (eye1.x - (w / 2.0f)),
                (int) (eye1.y - (h / 2.0f)), (int) w, (int) h);
        // 右颊
        eye1 = Point2.add(rightEye, Point2.scale(Point2.normalize(eyeVector), offset1));
        eye1 = Point2.add(eye1, Point2.scale(Point2.normalize(flippedEyeVector), offset2));
        rightCheekRegion = new Region2((int) (eye1.x - (w / 2.f)),
                (int) (eye1.y - (h / 2F)), (int) w, (int) h);
        // 提取颜色
        leftEyeData = processor.averageColor(leftEyeRegion);
        rightEyeData = processor.averageColor(rightEyeRegion);
        Rgb leftCheek = processor.averageColor(leftCheekRegion);
        Rgb rightCheek = processor.averageColor(rightCheekRegion);
        // 用于比较亮度的区域
        eye1 = Point2.add(leftEye, Point2.scale(Point2.normalize(eyeVector), -0.5f * eyeDistance));
        // The gray regions repeat the geometry of the color regions above.
        leftEyeGrayRegion = new Region2((int) (eye1.x - (w / 2.0f)),
                (int) (eye1.y - (h / 2.0f)), (int) w, (int) h);
        eye1 = Point2.add(Point2.add(leftEye, Point2.scale(Point2.normalize(eyeVector), offset1)),
                Point2.scale(Point2.normalize(flippedEyeVector), -offset2));
        leftCheekGrayRegion = new Region2((int) (eye1.x - (w / 2.f)),
                (int) (eye1.y - (h / 2F)), (int) w, (int) h);
        eye1 = Point2.add(rightEye, Point2.scale(Point2.normalize(eyeVector), -0.5f * eyeDistance));
        rightEyeGrayRegion = new Region2((int) (eye1.x - (w / 2.0f)),
                (int) (eye1.y - (h / 2.0f)), (int) w, (int) h);
        eye1 = Point2.add(Point2.add(rightEye, Point2.scale(Point2.normalize(eyeVector), offset1)),
                Point2.scale(Point2.normalize(flippedEyeVector), offset2));
        rightCheekGrayRegion = new Region2((int) (eye1.x - (w / 2.f)),
                (int) (eye1.y - (h / 2F)), (int) w, (int) h);
        // 各区域的亮度
        offsetX = processor.averageGray(leftEyeGrayRegion);
        offsetY = processor.averageGray(rightEyeGrayRegion);
        // Luminance is averaged over the processor's own width and height, that is, the whole
        // image.
        maskValue = processor.averageLuminance(new Region2(0, 0, processor.width, processor.height));
        int newOffsetX = processor.averageGray(leftCheekGrayRegion);
        int newOffsetY = processor.averageGray(rightCheekGrayRegion);
        // Released once every sample is taken; the branch below works only on the stored values.
        processor.release();
        // 差异过大时改用另一组区域的数据
        if (newOffsetX - offsetX > 27 || newOffsetY - offsetY > 27 || newOffsetX - offsetX < -200 || newOffsetY
                - offsetY < -200) {
            offsetX = newOffsetX;
            offsetY = newOffsetY;
            leftEyeData = leftCheek;
            rightEyeData = rightCheek;
            shifted = true;
        } else {
            // 取两组数据的平均值
            offsetX = (offsetX + newOffsetX) / 2;
            offsetY = (offsetY + newOffsetY) / 2;
            // Averaging mutates the Rgb objects returned by averageColor, and integer division
            // truncates, so 101 and 120 give 110.
            leftEyeData.r = (leftEyeData.r + leftCheek.r) / 2;
            leftEyeData.g = (leftEyeData.g + leftCheek.g) / 2;
            leftEyeData.b = (leftEyeData.b + leftCheek.b) / 2;

            rightEyeData.r = (rightEyeData.r + rightCheek.r) / 2;
            rightEyeData.g = (rightEyeData.g + rightCheek.g) / 2;
            rightEyeData.b = (rightEyeData.b + rightCheek.b) / 2;
        }
    }

    /**
     * 按提取的颜色和亮度处理一张效果图，再缩放绘制到画布上（会回收传入的图片）
     *
     * @param faceImage 效果图
     * @param mode      只用左侧、只用右侧或两侧的数据
     * @param scaleBy   相对双眼距离的缩放因数
     * @param overDrive 绘制位置的相对偏移
     * @param canvas    目标画布
     * @param below     起始值不大于 offsetX / offsetY
     * @param above     起始值不小于 offsetX / offsetY
     * @param offsetX   基准值 X
     * @param offsetY   基准值 Y
     */
    public static void drawOffsetPart(Bitmap faceImage, int mode, float scaleBy, Point2 overDrive, Canvas canvas,
                                      boolean below, boolean above, int offsetX, int offsetY, Context context) {

        // faceImage is recycled once the processor's output is taken, so callers must not draw the
        // passed bitmap afterwards.
        BitmapProcessor processor = new BitmapProcessor(faceImage);

        // Start values combine the caller's base value with the sampled gray: base 246 and gray
        // 130 give 246 - 190 + 130 = 186.
        int xStart = offsetX - 190 + FaceEffectProcessor.offsetX;
        int yStart = offsetY - 190 + FaceEffectProcessor.offsetY;
        // adjust bounds
        if (above) {
            if (xStart < offsetX) {
                xStart = offsetX;
            }
            if (yStart < offsetY) {
                yStart = offsetY;
            }
        }
        if (below) {
            if (xStart > offsetX) {
                xStart = offsetX;
            }
            if (yStart > offsetY) {
                yStart = offsetY;
            }
        }

        Rgb leftData = FaceEffectProcessor.leftEyeData;
        Rgb rightData = FaceEffectProcessor.rightEyeData;
        // MODE_LEFT uses the left color and left start for both sides; MODE_RIGHT does the same
        // with the right side.
        if (mode == MODE_LEFT) {
            rightData = leftData;
            yStart = xStart;
        }
        if (mode == MODE_RIGHT) {
            leftData = rightData;
            xStart = yStart;
        }

        // RGB + 偏移
        processor.useOffset = true;

        // The base values go to the processor, and blendAmount 0.6 goes into the color shift.
        processor.offsetX = offsetX;
        processor.offsetY = offsetY;
        processor.applyColorShift(leftData, rightData, blendAmount, xStart, yStart);

        Bitmap newFaceImage = processor.getBitmap();

        processor.release();

        faceImage.recycle();

        // Placement is relative to the translated and rotated canvas the caller set up.
        drawScaledBitmap(newFaceImage, scaleBy, overDrive, canvas, context);
    }

    /**
     * 按双眼距离缩放效果图，以正片叠底方式绘制到画布上
     *
     * @param feature 效果图
     * @param scaleBy 相对双眼距离的缩放因数
     * @param drawIn  绘制位置的相对偏移
     */
    public static void drawScaledBitmap(Bitmap feature, float scaleBy, Point2 drawIn, Canvas canvas, Context context) {

        // 左眼中心
        Point2 leftEye = Point2.at(
                FaceDetector.getInstance(context).getFace().getLeftEye().x,
                FaceDetector.getInstance(context).getFace().getLeftEye().y);
        // 右眼中心
        Point2 rightEye = Point2.at(
                FaceDetector.getInstance(context).getFace().getRightEye().x,
                FaceDetector.getInstance(context).getFace().getRightEye().y);
        Point2 nose =
                Point2.at(FaceDetector.getInstance(context).getFace().getNose().x,
                        FaceDetector.getInstance(context).getFace().getNose().y);
        // 翻转Y坐标
        leftEye = Point2.at(leftEye.x, canvas.getHeight() - leftEye.y);
        rightEye =
                Point2.at(rightEye.x, canvas.getHeight() - rightEye.y);
        nose = Point2.at(nose.x, canvas.getHeight() - nose.y);

        // Landmarks are flipped with the canvas height, which equals the image height because the
        // canvas wraps newBitmap.
        float eyeDistance = Point2.distance(leftEye, rightEye);
        Point2 eyeMidpoint = Point2.midpoint(rightEye, leftEye);
        float noseDistance = Point2.distance(eyeMidpoint, nose);

        float xyAspect = ((float) feature.getHeight()) / ((float) feature.getWidth());

        // Width is scaleBy eye distances; height reduces to noseDistance * aspect * scaleBy since
        // eyeDistance cancels: eye distance 100, nose distance 60, a 200 by 100 drawable and
        // scaleBy 2.5 give 250 by 75.
        int newWidth = (int) Math.abs(eyeDistance * scaleBy);
        int newHeight = (int) Math.abs(noseDistance / eyeDistance * xyAspect * eyeDistance * scaleBy);

        ImageSize drawSize = new ImageSize(newWidth, newHeight);

        Paint options = new Paint();
        options.setFilterBitmap(false);
        options.setAntiAlias(true);
        // MULTIPLY darkens the canvas where the drawable is dark and leaves it unchanged where the
        // drawable is white.
        options.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // drawIn is the share of the drawn size left of and above the origin: dotOffset x 0.5 over
        // width 250 gives left -125 and right 125, centered, while leftCheekOffset's 1.21 lies
        // wholly left and rightCheekOffset's -0.23 wholly right of the nose.
        int xPlacement1 = (int) (-drawSize.width * drawIn.x);
        int yPlacement1 = (int) (-drawSize.height * drawIn.y);
        Rect destination1 = new Rect(xPlacement1, yPlacement1, (int) (-drawSize.width * drawIn.x + drawSize.width),
                (int) (drawSize.height + -drawSize.height * drawIn.y));
        // A null source rectangle draws the whole bitmap into destination1.
        canvas.drawBitmap(feature, null, destination1, options);
    }

    /**
     * 画在黑色斑点
     */
    public static Bitmap drawDarkSpots(Context context, int imageWidth, int imageHeight, Canvas canvas,
                                       Bitmap faceImage, int age) {
        // Uses the centers and rollDegrees from buildWarpMesh and the colors and grays from
        // computeFeatureRegions, so both must have run.
        Point2 eyeMidpoint = Point2.midpoint(rightEyeCenter, leftEyeCenter);
        Bitmap scratch;

        // Age 70 picks the 70 set of drawables; any other age picks the 50 set.
        int resourceId = age == 70 ? R.drawable.face_dot_dark_70 : R.drawable.face_dot_dark_50;

        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // Each part follows save, translate to its anchor (turning the stored flipped Y back with
        // the canvas height), rotate by roll, draw, restore; restore keeps the transforms from
        // stacking onto the next part.
        canvas.save();
        canvas.translate(eyeMidpoint.x, canvas.getHeight() - eyeMidpoint.y);
        canvas.rotate(rollDegrees);
        // Dots span 2.5 eye distances around the eyes' midpoint with base 246 on both sides.
        drawOffsetPart(scratch, MODE_BOTH, 2.5f, dotOffset, canvas, false, true, 246, 246, context);
        scratch.recycle();
        canvas.restore();

        // 左眼
        canvas.save();
        canvas.translate(leftEyeCenter.x, canvas.getHeight() - leftEyeCenter.y);
        canvas.rotate(rollDegrees);
        resourceId = age == 70 ? R.drawable.face_left_eye_dark_70 : R.drawable.face_left_eye_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);

        drawOffsetPart(scratch, MODE_LEFT, 0.93f, leftEyeOffset, canvas, false, true, 227, 227, context);
        scratch.recycle();
        canvas.restore();
        // 右眼
        canvas.save();
        canvas.translate(rightEyeCenter.x, canvas.getHeight() - (rightEyeCenter.y));
        canvas.rotate(rollDegrees);

        resourceId = age == 70 ? R.drawable.face_right_eye_dark_70 : R.drawable.face_right_eye_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_RIGHT, 0.93f, rightEyeOffset, canvas, false, true, 222, 222, context);

        scratch.recycle();
        canvas.restore();
        // 额头
        canvas.save();
        canvas.translate(eyeMidpoint.x, canvas.getHeight() - eyeMidpoint.y);
        canvas.rotate(rollDegrees);

        resourceId = age == 70 ? R.drawable.face_forehead_dark_70 : R.drawable.face_forehead_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_BOTH, 1.85f, foreheadOffset, canvas, false, true, 247, 248, context);
        scratch.recycle();
        canvas.restore();
        // 眉间
        canvas.save();
        canvas.translate(eyeMidpoint.x, canvas.getHeight() - eyeMidpoint.y);
        canvas.rotate(rollDegrees);
        resourceId = age == 70 ? R.drawable.face_brow_furrow_dark_70 : R.drawable.face_brow_furrow_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_BOTH, 0.28f, browOffset, canvas, false, true, 231, 231, context);
        scratch.recycle();
        canvas.restore();
        // 左颊
        canvas.save();
        // Both cheek overlays and the mouth anchor on the nose; their offsets move them to either
        // side or below.
        canvas.translate(noseCenter.x, canvas.getHeight() - noseCenter.y);
        canvas.rotate(rollDegrees);
        resourceId = age == 70 ? R.drawable.face_left_cheek_dark_70 : R.drawable.face_left_cheek_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_LEFT, 0.68f, leftCheekOffset, canvas, false, true, 233, 233, context);
        scratch.recycle();
        canvas.restore();
        // 右颊
        canvas.save();
        canvas.translate(noseCenter.x, canvas.getHeight() - noseCenter.y);
        canvas.rotate(rollDegrees);

        resourceId = age == 70 ? R.drawable.face_right_cheek_dark_70 : R.drawable.face_right_cheek_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_RIGHT, 0.67f, rightCheekOffset, canvas, false, true, 230, 230, context);
        scratch.recycle();
        canvas.restore();
        // 嘴部
        canvas.save();
        canvas.translate(noseCenter.x, canvas.getHeight() - noseCenter.y);
        canvas.rotate(rollDegrees);
        resourceId = age == 70 ? R.drawable.face_mouth_dark_70 : R.drawable.face_mouth_dark_50;
        scratch = BitmapFactory.decodeResource(context.getResources(), resourceId);
        drawOffsetPart(scratch, MODE_BOTH, 1.35f, mouthOffset, canvas, false, true, 248, 246, context);
        scratch.recycle();
        canvas.restore();
        // 调整整体效果
        BitmapProcessor processor;
        // faceImage is the canvas's bitmap holding all drawing so far; it is recycled right after
        // the processor is built, so the returned bitmap is a new one.
        processor = new BitmapProcessor(faceImage);
        faceImage.recycle();

        // Opacity 153 of 255, then contrast lowered by 0.1 around the whole-image luminance taken
        // in computeFeatureRegions.
        processor.setOpacity(153);

        processor.adjustContrast(-0.1f, maskValue);

        Bitmap newFaceImage = processor.getBitmap();

        processor.release();

        return newFaceImage;
    }

    /**
     * Writes the bitmap to the app cache directory under a random UUID name with no extension and
     * recycles it. Returns (path, "success"), or (null, message) if anything throws, and in that
     * case the bitmap is not recycled.
     */
    public static Pair<String, String> saveBitmapToCache(Context context, Bitmap newFaceImage) {
        try {
            String path =
                    AppApplication.currentInstance().getCacheDir().getAbsolutePath() + File.separator + UUID
                            .randomUUID
                                    ().toString();

            BitmapLoader.save(newFaceImage, path, 100);

            newFaceImage.recycle();
            return new Pair<>(path, "success");
        } catch (Exception e) {
            return new Pair<>(null, e.getMessage());
        }
    }

    /**
     * 将原图与两张效果图混合
     *
     * @param original 原始图片
     * @param flat     第一张效果图
     * @param flipped  第二张效果图
     * @return 混合后的图片
     */
    public static Bitmap blendSmoothImages(Bitmap original, Bitmap flat, Bitmap flipped, Context context) {
        // divisor is the detector settings' scale and sets both blur radii below.
        float divisor = FaceDetector.getInstance(context).getSettings().getScale();

        // 在原图上叠加第一张效果图后测量
        BitmapProcessor processor = new BitmapProcessor(original, 0.5f);
        // leveler measures the original after masking with the first render; 0 returns the
        // original itself, and flipped is then left untouched.
        processor.applyMask(flat);
        int leveler = processor.maskedLevel(processor.region(0, 0, original.getWidth(),
                original.getHeight()));
        // 没有效果时直接返回原图
        if (leveler == 0) {
            processor.release();
            return original;
        }

        // 柔化第二张效果图
        BitmapProcessor flippedProcessor = new BitmapProcessor(flipped, 0.5f);
        float scale = divisor / 1.0f;
        // Radius is 0.035 times scale, truncated: scale 1000 gives 35, and any scale below about
        // 28.6 gives 0.
        flippedProcessor.blur((int) (0.14f * scale * 0.5f * 0.5f), 5);
        // brightLevel is taken from the same processor after the first mask, before it is
        // released.
        int brightLevel = processor.averageLuminance(processor.region(0, 0, original.getWidth(),
                original.getHeight()));

        Bitmap softFlipped = flippedProcessor.getBitmap();
        flippedProcessor.release();
        processor.release();

        BitmapProcessor resultProcessor = new BitmapProcessor(original);
        BitmapProcessor flatProcessor = new BitmapProcessor(flat, 0.5f);
        float levelerValue = leveler;
        // Values derive from leveler: at 153, zeroVal is 0.4, threshold 100 - 20 = 80, contrast
        // 76.5 / 153 = 0.5 and bleed 1.2 - 0.288 = 0.912; at 255 they are 100, 0.3 and 1.2.
        float zeroVal = (255f - levelerValue) / 255f;
        int threshold = (int) (100f - zeroVal * 0.5f * 100f);
        float contrast = 76.5f / levelerValue;
        float bleed = 1.2f - zeroVal * 1.2f * 0.6f;

        // 柔化第一张效果图
        flatProcessor.blur((int) (scale * 0.006f * 0.5f * 0.5f), 7);
        Bitmap softFlat = flatProcessor.getBitmap();
        flatProcessor.release();

        // Each soft render is resized to resultProcessor's dimensions before masking; contrast is
        // adjusted between the two masks.
        resultProcessor.applyMask(Bitmap.createScaledBitmap(softFlat, resultProcessor.width,
                resultProcessor.height, true));
        resultProcessor.adjustContrast(contrast, brightLevel);
        resultProcessor.applyMask(Bitmap.createScaledBitmap(softFlipped, resultProcessor.width,
                resultProcessor.height, true));
        // 图片较亮时按比例降低阈值
        if (brightLevel > 100) {
            // brightLevel 155 lowers threshold 80 by 55/155 of itself, to 51; brightLevel 255
            // drives it to 0.
            float fwd = threshold;
            threshold = (int) (fwd - (brightLevel - 100) / 155.0f * fwd);
        }
        resultProcessor.applyLevels(threshold, contrast, bleed, brightLevel);

        Bitmap result = resultProcessor.getBitmap();
        resultProcessor.release();

        return result;
    }

    /**
     * 线性插值：把 x 从 [x1, x2] 映射到 [y1, y2]，x == x1 时返回 y1
     *
     * @param x  输入值
     * @param x1 定义域下界
     * @param x2 定义域上界
     * @param y1 值域下界
     * @param y2 值域上界
     * @return 插值结果
     */
    public static float interpolate(float x, float x1, float x2, float y1, float y2) {
        // x == x1 returns y1 without dividing, so x1 == x2 is handled when x equals them;
        // otherwise x1 == x2 divides by zero and gives infinity or NaN. Example: (5, 0, 10, 0,
        // 100) gives 50.
        float y = 0;
        if (x == x1) {
            y = y1;
        } else {
            y = y1 + (((x - x1) * (y2 - y1)) / (x2 - x1));
        }
        return y;
    }

    // 内部使用这些来在屏幕坐标中进行位置绘制

    private static float blendAmount = 0.6f;
    /**
     * Fractions of each overlay's drawn width and height placed left of and above its anchor in
     * drawScaledBitmap; y above 1, as in forehead 1.33 and brow 1.35, puts the overlay wholly
     * above the anchor.
     */
    private static final Point2 leftEyeOffset = Point2.of(0.57f, 0.09f);
    private static final Point2 rightEyeOffset = Point2.of(0.42f, 0.08f);
    private static final Point2 foreheadOffset = Point2.of(0.52f, 1.33f);
    private static final Point2 browOffset = Point2.of(0.55f, 1.35f);
    private static final Point2 leftCheekOffset = Point2.of(1.21f, 0.71f);
    private static final Point2 rightCheekOffset = Point2.of(-0.23f, 0.70f);
    private static final Point2 mouthOffset = Point2.of(0.51f, 0.56f);
    private static final Point2 dotOffset = Point2.of(0.50f, 0.42f);

}
