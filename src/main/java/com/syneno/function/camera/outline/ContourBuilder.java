/*
 * Finds a closed outline around the area near two points, center and pivot. It casts 24 rays in
 * two fans of 12 and marks where each ray's sampled colour first turns darker than the nearest
 * reference patch and then stays close to the run's mean. createOutlineBitmap samples, classifies
 * and smooths the rays, collects the first and last inside point of each ray into outline, and
 * draws it with renderPath. renderStraightened reshapes that outline and draws it again. Both
 * render methods read the axis, radius, center, pivot and outline fields that createOutlineBitmap
 * leaves behind, so it must run first, with image, center and pivot already set.
 */
package com.syneno.function.camera.outline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.syneno.function.camera.face.BitmapProcessor;
import com.syneno.function.camera.face.FaceEffectProcessor;

import java.util.ArrayList;

public class ContourBuilder {
    public Bitmap image;
    public Point2 anchor;
    /**
     * Reference points filled by createOutlineBitmap; each ray sample is compared with the one
     * nearest to it.
     */
    public ArrayList<Point2> anchors;
    public Point2 pivot;
    public ArrayList<Curve> curves;
    public Point2 axis;
    public Point2 center;
    public ArrayList<Point2> outline;
    /**
     * Distance from center to pivot, the unit for every offset and ray length here.
     */
    public float radius;
    public Rgb rightColor;
    public Rgb leftColor;
    /**
     * Sets the reference column's offset from center along perp: +0.25 radius when true, -0.5
     * radius when false.
     */
    public boolean mirrored;
    /**
     * Average colours at each entry of anchors, in the same order; the classifier reads it as
     * this.samples because local lists shadow the name.
     */
    public ArrayList<Rgb> samples;
    public Region2 bounds;

    public Bitmap createOutlineBitmap(Context context, int mask){
        // axis and radius are stored in fields because renderStraightened reuses them.
        axis = Point2.subtract(pivot, center);
        float axisAngle = Point2.angle(axis);
        radius = Point2.length(axis);
        Point2 perp = Point2.perpendicular(Point2.normalize(axis));

        BitmapProcessor processor = new BitmapProcessor(image, 0.5f);

        Point2 middle = Point2.midpoint(center, pivot);
        // Box 1.6 radius wide and 1.3 radius tall, centred horizontally on the midpoint; with
        // radius 100 it spans x from mx-80 and y from my-146, ending about 0.16 radius above the
        // midpoint.
        bounds = new Region2((int)(middle.x-radius*1.6f/2),(int)(middle.y-radius*1.3f/2-radius*1.3f*0.62f),
                (int)(radius*1.6f),(int)(radius*1.3f));

        processor.setRegion(bounds);
        Region2 region = new Region2(0,0,image.getWidth(),image.getHeight());
        // The region passed here is the whole image, not bounds.
        float total = processor.averageBrightness(region);
        int delta = 50;
        // Below 120 or above 255 the threshold stays 50; in between it comes from interpolate with
        // 50 at both ends.
        delta =
                (total < 120) ?delta :
                (total > 255) ? delta :
                        (int)FaceEffectProcessor.interpolate(total,
                                120,255,delta,delta);

        curves = new ArrayList<Curve>();
        // Rays 0-11 start from center and rays 12-23 from pivot; each fan steps 155/11 ≈ 14.1
        // degrees per ray, starting 25 degrees back, with dir reversing the sweep for the pivot
        // fan.
        for (int i=0;i<24;i++){
            Point2 base;
            if (i<12){
                base = center;
            } else{
                base = pivot;
            }
            int k = (i<12)?i-0:i-12;
            int dir = (i<12)? 1:-1;
            float baseAngle = (i<12)? 180:0;
            float vertical = (float) Math.toRadians(155)*dir/11;
            float tilt = -(float) Math.toRadians(25)*dir;
            Point2 ray =Point2.perpendicular(
                    Point2.fromAngle((axisAngle- (float)Math.toRadians(baseAngle))
                            + vertical*k + tilt)
            );

            float dist = 0.65f;
            // Each ray begins 0.65 radius out from its fan centre, so no samples are taken right
            // at center or pivot.
            base =  Point2.add(base, Point2.scale(ray,radius*dist));
            float offsetAngle = Point2.angle(axis)- Point2.angle(ray);
            // When the ray's angle taken from the axis angle is between 0 and 90 degrees for the
            // center fan, or above 90 degrees for the pivot fan, the ray is replaced by perp.
            if ((i<12&&offsetAngle<Math.PI/2&&offsetAngle>0)
                    || (i>=12&&offsetAngle>Math.PI/2)) {
                ray = Point2.copy(perp);
            }
            Point2 tip = Point2.add(base, Point2.scale(ray,radius*2));
            ArrayList<Point2> points = new ArrayList<Point2>();
            ArrayList<Rgb> samples = new ArrayList<Rgb>();
            // 16 samples spaced 2 radius/15 apart, so the first lies at base and the last at tip;
            // with radius 75 they are 10 pixels apart.
            for (int j=0;j<16;j++){
                dist = radius*2/15f;
                Point2 p = Point2.add(base,Point2.scale(ray, dist*j));
                points.add(p);
                // Each colour is the average over a 12 by 12 patch centred on the point.
                Region2 patch = new Region2(p.x-6,p.y-6,12,12);
                Rgb c = processor.averageColor(patch);
                samples.add(c);
            }
            // Left empty here; the classifier below adds one flag per sample.
            ArrayList<Boolean> inside = new ArrayList<Boolean>();
            Curve curve = new Curve(this);
            curve.tip = tip;
            curve.base = base;
            curve.points = points;
            curve.samples = samples;
            curve.inside = inside;
            curves.add(curve);
        }

        anchors = new ArrayList<Point2>();
        samples = new ArrayList<Rgb>();
        // Ten points in a line along perpendicular(axis): the first is shifted by -0.15 radius
        // times that vector, and each next one by a further 1.3 radius/9 times it.
        for (int i=0;i<10;i++){
            float flip = (mirrored)? 0.5f:1;
            int dir = (mirrored)?1:-1;
            Point2 anchor = center;
            anchor = Point2.add(anchor,Point2.scale(perp, flip*dir*radius*0.5f));
            anchor = Point2.add(anchor,Point2.scale(Point2.perpendicular(axis), -(radius*1.3f-radius)/2));
            anchor = Point2.add(anchor,Point2.scale(Point2.perpendicular(axis), radius*1.3f/9*i));

            anchors.add(anchor);
            Region2 patch = new Region2(anchor.x-6,anchor.y-6,12,12);
            Rgb c = processor.averageColor(patch);
            samples.add(c);
        }

        // Released after the last averageColor call; the classification below uses only the stored
        // colours.
        processor.release();

        for (int k=0;k<24;k++){
            Curve curve = curves.get(k);
            ArrayList<Point2> points = curve.points;
            ArrayList<Rgb> samples = curve.samples;
            ArrayList<Boolean> inside = curve.inside;
            int m = points.size();
            // Per-ray state machine: 'S' searches for the first dark sample, 'I' follows the run
            // while colours stay close, and 'B' lasts for the rest of the ray because nothing
            // resets it. So each ray's flags form at most one contiguous run, which smoothCurves
            // relies on.
            int state = 'S';
            for (int j=0;j<m;j++){
                Rgb sample = samples.get(j);
                Point2 point = points.get(j);
                // A point outside the image ends the search at once, so it and every later point
                // are flagged outside.
                if (point.x<0||point.y<0||point.x>image.getWidth()||point.y>image.getHeight()) state = 'B';
                boolean insideBit = false;
                if (state=='S') {
                    int anchorIndex = 0;
                    float minDist = -1;
                    int l = anchors.size();
                    // Nearest anchor by distance; on a tie the lower index is kept.
                    for (int i = 0; i < l; i++) {
                        float dist = Point2.distance(point, anchors.get(i));
                        if (minDist == -1 || dist < minDist) {
                            minDist = dist;
                            anchorIndex = i;
                        }
                    }
                    Rgb anchorC = this.samples.get(anchorIndex);
                    int anchorV = (anchorC.r+anchorC.g+anchorC.b)/3;
                    int currentV = (sample.r+sample.g+sample.b)/3;
                    // Entry needs the sample darker than its anchor by more than delta: anchor
                    // brightness 180 and sample 125 give 55 > 50, so the run starts here.
                    if (anchorV-currentV>delta) {
                        insideBit = true;
                        state = 'I';
                    }
                }
                else if (state=='I') {
                    // The current sample is averaged with every earlier inside sample of this ray:
                    // one earlier red of 100 and a current red of 190 give a mean of 145, which is
                    // within 100.
                    int cr=sample.r,cg=sample.g,cb=sample.b;
                    int count = 1;
                    for (int i=0;i<j;i++){
                        boolean b0 = inside.get(i);
                        if (b0){
                            Rgb c = samples.get(i);
                            cr = cr+c.r;
                            cg = cg+c.g;
                            cb = cb+c.b;
                            count++;
                        }
                    }
                    Rgb avgC = new Rgb();
                    avgC.r=cr/count;avgC.g=cg/count;avgC.b=cb/count;
                    // All three channels must be within 100 of the mean; one failure ends the run
                    // for good.
                    if (Math.abs(sample.r-avgC.r)<100&&Math.abs(sample.g-avgC.g)<100&&Math.abs(sample.b-avgC.b)<100) {
                        insideBit = true;
                    }
                    else {
                        state = 'B';
                    }
                }
                // Exactly one flag is added per point, so inside lines up with points and samples
                // by index.
                inside.add(insideBit);
            }
        }
        // Must run before the outline is built, since it rewrites the inside flags read below.
        smoothCurves();

        outline =new ArrayList<Point2>();
        // The outline takes the first inside point of rays 0..11, then of rays 23..12, then the
        // last inside point of rays 12..23, then of rays 11..0. It goes out along the near edges
        // and returns along the far edges. A ray with no inside sample adds nothing, so the list
        // holds 0 to 48 points.
        for (int i = 0; i<12; i++){
            Curve curve = curves.get(i);
            ArrayList<Boolean> inside = curve.inside;
            ArrayList<Point2> points = curve.points;
            int count = points.size();
            for (int j=0;j<count;j++){
                if (inside.get(j)){
                    outline.add(points.get(j));
                    break;
                }
            }
        }

        for (int i =23; i>=12; i--){
            Curve curve = curves.get(i);
            ArrayList<Boolean> inside = curve.inside;
            ArrayList<Point2> points = curve.points;
            int count = points.size();
            for (int j=0;j<count;j++){
                if (inside.get(j)){
                    outline.add(points.get(j));
                    break;
                }
            }
        }

        // Scanning from the tip back finds the last inside point, the far edge of the run.
        for (int i = 12; i<24; i++){
            Curve curve = curves.get(i);
            ArrayList<Boolean> inside = curve.inside;
            ArrayList<Point2> points = curve.points;
            int count = points.size();
            for (int j=count-1;j>=0;j--){
                if (inside.get(j)){
                    outline.add(points.get(j));
                    break;
                }
            }
        }

        for (int i = 11; i>=0; i--){
            Curve curve = curves.get(i);
            ArrayList<Boolean> inside = curve.inside;
            ArrayList<Point2> points = curve.points;
            int count = points.size();
            for (int j=count-1;j>=0;j--){
                if (inside.get(j)){
                    outline.add(points.get(j));
                    break;
                }
            }
        }
        return renderPath(context, mask);
    }

    public Bitmap renderPath(Context context, int mask) {
        // The output is half the image size in each dimension, matching the 0.5 scaling of the
        // outline points below.
        int x = (int) (image.getWidth() * 0.5f);
        int y = (int) (image.getHeight() * 0.5f);
        Bitmap out = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.save();
        int count = outline.size();
        final Paint mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        // -1 as an ARGB int is opaque white.
        mPaint.setColor(-1);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        Path mPath = new Path();
        // With even-odd fill, areas the outline encloses an even number of times stay unfilled.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        for (int j = 0; j < count; j++) {
            Point2 p = outline.get(j);
            if (j == 0) {
                mPath.moveTo(p.x*0.5f, p.y*0.5f);
            } else {
                mPath.lineTo(p.x*0.5f, p.y*0.5f);
            }
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        // MULTIPLY keeps destination alpha times source alpha, so the mask drawn next only tints
        // the white shape and everything else stays transparent.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        final Bitmap mask0 = BitmapFactory.decodeResource(context.getResources(),mask);
        // The mask is stretched over the whole output, whatever its own size.
        canvas.drawBitmap(mask0,null,new Rect(0, 0, x, y),mPaint);
        canvas.restore();
        mask0.recycle();
        return out;
    }

    public Bitmap renderStraightened(Context context, int mask) {
        final int count = outline.size();
        // With no outline it returns a blank bitmap at full image size, unlike renderPath's
        // half-size output.
        if (count == 0) {
            return Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Relies on axis and radius left by createOutlineBitmap.
        Point2 perpendicular = Point2.perpendicular(Point2.normalize(Point2.subtract(pivot, center)));
        float axisAngle = Point2.angle(axis);
        Point2 lastOutside = outline.get(count - 1);
        // Each Inside point is its outline point pushed 2 radius along perp.
        Point2 lastInside = Point2.add(lastOutside, Point2.scale(perpendicular, radius * 2));
        Point2 firstOutside = outline.get(0);
        Point2 firstInside = Point2.add(firstOutside, Point2.scale(perpendicular, radius * 2));
        Point2 edge0 = Point2.subtract(firstOutside, lastOutside);
        // Direction of the closing edge, from last to first point, measured from the axis in
        // degrees.
        float angle0 = (float) Math.toDegrees(Point2.angle(edge0) - axisAngle);
        Point2 centerOutside = outline.get(count / 2);
        Point2 centerInside = Point2.add(centerOutside, Point2.scale(perpendicular, radius * 2));
        // Needs at least two outline points so that count/2 - 1 is a valid index.
        Point2 previousOutside = outline.get(count / 2 - 1);
        Point2 previousInside = Point2.add(previousOutside, Point2.scale(perpendicular, radius * 2));
        Point2 edge1 = Point2.subtract(previousOutside, centerOutside);
        float angle1 = (float) Math.toDegrees(Point2.angle(edge1) - axisAngle);
        // Below 30 degrees, negative values included, the first point is pushed along perp and a
        // pushed copy of the last point is appended, growing the list by one.
        if (angle0 < 30) {
            outline.add(lastInside);
            outline.set(0, firstInside);
        }
        // l is read after the possible append, so the replaced middle pair is located from the
        // current size.
        if (angle1 > 160 || angle1 < 0) {
            int l = outline.size();
            outline.set(l / 2, centerInside);
            outline.set(l / 2 - 1, previousInside);
        }
        int l = outline.size();
        // Each point in the second half is rebuilt from its mirror in the first half as p plus
        // perpendicular(edge) times 2 radius. Where the pair coincide, the edge is measured from
        // the midpoint of center and pivot instead, so it is not zero. With an odd size the middle
        // point is left as it is.
        for (int j = 0; j < (l / 2); j++) {
            int i = j;
            int iM = l - 1 - j;
            Point2 p = outline.get(i);
            Point2 pM = outline.get(iM);
            Point2 edge = null;
            if (!Point2.equal(p, pM)) {
                edge = Point2.subtract(pM, p);
            } else {
                edge = Point2.subtract(pM, Point2.midpoint(center, pivot));
            }
            outline.set(iM, Point2.add(p, Point2.scale(Point2.perpendicular(edge), radius * 2)));
        }
        return renderPath(context, mask);
    }

    // Replaces a curve's inside run with its neighbours' when its start deviates from theirs
    public void smoothCurves() {
        // Because each ray's flags form one run, its first inside index and its count of inside
        // flags describe it; start stays -1 when a ray has none.
        ArrayList<Integer> lengths = new ArrayList<Integer>();
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for(int i=0;i<24;i++){
            Curve curve = curves.get(i);
            ArrayList<Point2> points = curve.points;
            ArrayList<Boolean> inside = curve.inside;
            int count = points.size();
            int length = 0;
            int start = -1;
            for (int j=0;j<count;j++){
                Boolean b = inside.get(j);
                if (b) {
                    length++;
                    if (start == -1) start = j;
                }
            }
            lengths.add(length);
            starts.add(start);
        }
        // Curves are visited as 0..11 and then 23 down to 12, so neighbours in this order are
        // neighbours around the outline, with 11 next to 23.
        for (int i = 0; i < 24; i++) {
            int k = mirrorIndex(i);
            Curve curve = curves.get(k);
            ArrayList<Boolean> inside = curve.inside;
            // The first and last curves in this order have only one neighbour and are left
            // unchanged.
            if (i > 0 && i < 23) {
                int kL = mirrorIndex(i - 1);
                int kR = mirrorIndex(i + 1);
                // starts and lengths are never updated after a rewrite, so every test uses the
                // values from before smoothing.
                int s0 = starts.get(kL);
                int s = starts.get(k);
                int s1 = starts.get(kR);

                //thresholds
                if (Math.abs(s1-s0)<2 && (Math.abs((s1+s0)/2-s)>2)) {
                    // fit curve to neighbors
                    int length = (lengths.get(kL) + lengths.get(kR))/2;
                    // Example: neighbours start at 5 and 6 with lengths 4 and 6, and this curve
                    // starts at 10; 6-5 < 2 and 11/2 = 5 is more than 2 from 10, so flags 5..9
                    // become true and the rest false. A start of -1 is used as it is.
                    int count = inside.size();
                    for (int j = 0; j < count; j++) {
                        boolean b;
                        if (j>=s0&&j<(s0+length)) {
                            b = true;
                        }
                        else{
                            b = false;
                        }
                        inside.set(j,b);
                    }
                }
            }
        }
    }

    // Maps indices above 11 onto the second fan in reverse order
    public int mirrorIndex(int index) {
        // 12 gives 23 and 23 gives 12; 0..11 pass through unchanged.
        if (index > 11) {
            return 24 - (index - 11);
        } else
            return index;
    }
}
