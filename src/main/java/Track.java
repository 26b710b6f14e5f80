/*
 * Builds a track from cubic Bezier segments read through TrigUtil, samples it into a centre line
 * and two side lanes, and moves markers and vehicles along them. build must run first: it fills
 * curves, paths and target, which advance and trigger read, and balls must be set before advance
 * runs. trigger starts a sequence by setting phase when a vehicle touches the circle at the start
 * point. advance then splits multi-part vehicles, releases them onto the centre line one by one
 * and returns to phase 0 when none is riding. walkPath is the single distance-walking routine for
 * markers and vehicles and returns its answer in the shared result array.
 */
import java.util.Vector;

public final class Track {
    
    private int startX, startY;         // Start point
    private int maxSpeed;               // Trigger radius
    /**
     * 0xffffffff as an int is -1.
     */
    int cursor;                         // Index, initially -1
    int[] samples;                      // Raw Bezier control points
    Vector balls;                       // List of physics bodies
    /**
     * Three rows of interleaved x, y pixel points: row 0 is the centre line, rows 1 and 2 are
     * offset 12 pixels to either side.
     */
    private int[][] curves;             // Sampled curve points (center and two side lanes)
    /**
     * Each lane row holds triples of x, y and the curve index the marker is heading toward.
     */
    int[][] paths;                      // Moving markers on the 3 lanes (x, y, index)
    SpriteFrame[] segments;             // Track sprite frames
    private MainCanvas game;            // Reference to game
    /**
     * Sum of the extra short read before each segment's control points in build.
     */
    private int time;                   // Total duration
    private int phase = 0;              // Logical state
    /**
     * Time spent in phases 1 and 2; reset to zero while in phase 0.
     */
    private int elapsed;                // Logical timer 
    private int[] target;               // Trigger point (x, y, radius)
    int[] result = new int[3];          // Used for return value

    // Constructor
    public Track(SpriteFrame[] segs, MainCanvas game) {
        // Unused preset tables
        int[] xs = {0, 40 << 12, 60 << 12, 20 << 12, 80 << 12};
        int[] ys = {0, 0, 0, 0, 0};
        int[] counts = {8, 5, 3, 3, 5};
        int[] colors = {0xE85C18, 0xD85818, 0xE03800, 0xD85818, 0xE03800};
        cursor = 0xffffffff;
        // Trigger radius, added to the vehicle's radius in trigger.
        maxSpeed = 5;
        segments = segs;
        this.game = game;
    }
    
    // Process graph curves
    public final void build() {
        // Read curve data
        int count = TrigUtil.readByte();
        // Each segment has eight shorts, four control points as x, y pairs. One extra short comes
        // before each group and is added to time instead of being stored.
        int sampleCount = count << 3;
        samples = new int[sampleCount];
        
        for (int i = 0; i < sampleCount; i++) {
            if (i % 8 == 0) {
                time += TrigUtil.readShort();
            }
            samples[i] = TrigUtil.readShort();
        }
        
        // Set start position
        startX = samples[0];
        startY = samples[1];
        
        // Sample each Bezier segment
        int offset = 0;
        // Each segment gives eight sample points, so curves[0] holds count*16 ints.
        int subdivisions = count << 3;  // 8 subdivisions per segment
        int segIndex = 0;
        
        // Allocate curve data - 2 points per subdivision
        curves = new int[3][subdivisions << 1];
        
        while (count-- > 0) {
            // Read one cubic Bezier segment
            int p0x = samples[offset++];
            int p0y = samples[offset++];
            int p1x = samples[offset++];
            int p1y = samples[offset++];
            int p2x = samples[offset++];
            int p2y = samples[offset++];
            int p3x = samples[offset++];
            int p3y = samples[offset++];
            
            // Sample Bezier curve
            for (int i = 0; i < (1 << 12); i += 1 << 9) {
                int t = i;
                int u = (1 << 12) - t;
                
                // Cubic Bezier formula
                long uu = u * u;
                long uuu = uu * u;
                long tt = t * t;
                long ttt = tt * t;
                
                long x = uuu * p0x;
                long y = uuu * p0y;
                
                x += t * 3 * uu * p1x;
                y += t * 3 * uu * p1y;
                
                x += 3L * tt * u * p2x;
                y += 3L * tt * u * p2y;
                
                x += ttt * p3x;
                y += ttt * p3y;
                
                curves[0][segIndex++] = (int) (x >> 36);
                curves[0][segIndex++] = (int) (y >> 36);
            }
        }
        
        // Generate lane offsets
        for (int i = 0; i < curves[0].length - 2; i += 2) {
            // The step from the next point back to this one is cut by three before the ×12 and
            // <<12 scaling below, which keeps that product smaller. Consecutive points must
            // differ, or length is zero and the division throws.
            int dx = (curves[0][i] - curves[0][i + 2]) / 3;
            int dy = (curves[0][i + 1] - curves[0][i + 3]) / 3;
            
            // Calculate perpendicular
            int length = TrigUtil.approxMagnitude(dx, dy);
            
            int nx = (dx * 12 << 12) / length >> 12;
            int ny = (dy * 12 << 12) / length >> 12;
            
            // (-ny, nx) is the step turned a quarter turn at 12 pixels long; lane 1 takes it and
            // lane 2 its opposite.
            curves[1][i] = curves[0][i] - ny;
            curves[1][i + 1] = curves[0][i + 1] + nx;
            curves[2][i] = curves[0][i] + ny;
            curves[2][i + 1] = curves[0][i + 1] - nx;
        }
        
        // Handle last segment
        int idx = curves[0].length - 2;
        int dx = (curves[0][idx - 2] - curves[0][idx]) / 3;
        int dy = (curves[0][idx - 1] - curves[0][idx + 1]) / 3;
        
        int length = TrigUtil.approxMagnitude(dx, dy);
        
        int nx = (dx * 12 << 12) / length >> 12;
        int ny = (dy * 12 << 12) / length >> 12;
        
        curves[1][idx] = curves[0][idx] - ny;
        curves[1][idx + 1] = curves[0][idx + 1] + nx;
        curves[2][idx] = curves[0][idx] + ny;
        curves[2][idx + 1] = curves[0][idx + 1] - nx;
        
        // Calculate total path length
        int[] pts = curves[0];
        int totalLength = 0;
        
        // Approximate centre-line length in pixels, summed from the gaps between consecutive
        // sample points.
        for (int i = 0; i + 3 < pts.length; i += 2) {
            totalLength += TrigUtil.approxMagnitude(
                pts[i] - pts[i + 2], 
                pts[i + 1] - pts[i + 3]
            );
        }
        
        // Allocate storage for 3 track paths
        paths = new int[3][(totalLength / 30 + 2) * 3];

        // Initialize paths for each lane
        for (int i = 0; i < paths.length; i++) {
            for (int j = 0; j < paths[0].length; j += 3) {
                // Marker j/3 starts j*10, that is 30 pixels per marker, along its own lane from
                // that lane's first point. Markers past the end stop with an index equal to the
                // row length.
                int[] pos = walkPath(
                    curves[i], 
                    j * 10, 
                    curves[i][0], 
                    curves[i][1], 
                    0
                );
                
                // Values are copied out at once because walkPath overwrites result on every call.
                paths[i][j] = pos[0];
                paths[i][j + 1] = pos[1];
                paths[i][j + 2] = pos[2];
            }
        }
        
        // Set target coordinates
        target = new int[3];
        // Trigger circle at the first control point, with radius maxSpeed.
        target[0] = startX;
        target[1] = startY;
        target[2] = maxSpeed;
        
        // Allocate for return values
        result = new int[3];
    }
    
    // Find position on curve based on distance
    private int[] walkPath(int[] pts, int dist, int startX, int startY, int startIdx) {
        // Starts at (startX, startY) heading toward index startIdx and jumps to each point while
        // the remaining distance exceeds the gap to it, then moves part way toward the next. With
        // points 10 apart, a start on pts[0] and dist 25, it jumps to index 0 (gap 0), then 2,
        // then 4 with 5 left, and stops halfway to index 6, returning 6.
        int i = startIdx;
        int len;
        int x = startX;
        int y = startY;
        
        // Walk until distance exceeded
        while (i + 1 < pts.length && (dist > (len = TrigUtil.approxMagnitude(
                pts[i] - x, pts[i + 1] - y)))) {
            x += pts[i] - x;
            y += pts[i + 1] - y;
            dist -= len;
            i += 2;
        }
        
        // Interpolate final position
        if (i + 1 < pts.length && (len = TrigUtil.approxMagnitude(
                pts[i] - x, pts[i + 1] - y)) != 0) {
            // Fraction dist/len in 12-bit fixed point. When dist equals the gap, the point is
            // reached without advancing i, and a zero gap skips this step.
            x += ((pts[i] - x) * (dist << 12) / len) >> 12;
            y += ((pts[i + 1] - y) * (dist << 12) / len) >> 12;
        }
        
        // Return values
        result[0] = x;
        result[1] = y;
        // i equals pts.length once the walk passes the last point, which callers use as the end
        // test.
        result[2] = i;
        
        return result;
    }
    
    // Advance all paths by speed
    public final void advance(int deltaTime) {
        // Handle state machine for animations
        switch (phase) {
            case 0:  // Default state
                // Idle: no sequence is running, so elapsed stays at zero.
                elapsed = 0;
                break;
                
            case 1:  // Splitting objects
                elapsed += deltaTime;
                
                // Reset positions
                for (int i = 0; i < balls.size(); i++) {
                    Vehicle vehicle = (Vehicle) balls.elementAt(i);
                    // All bodies are gathered at the start point before splitting, so every child
                    // starts from the same place.
                    vehicle.posX = startX << 12;
                    vehicle.posY = startY << 12;
                }
                
                // Begin splitting
                for (int i = 0; i < balls.size(); i++) {
                    Vehicle vehicle = (Vehicle) balls.elementAt(i);
                    // A body with splitCount n sheds n-1 children; splitCount 1 gives zero and
                    // skips the loop, so 256/count never divides by zero.
                    int count = vehicle.splitCount - 1;
                    
                    for (int j = 0; j < count; j++) {
                        // Reduce parent size
                        vehicle.shrink();
                        
                        // Create child object
                        Vehicle child = game.createActor(startX << 12, startY << 12, 10 << 12);
                        
                        // Set child velocity
                        int sin = TrigUtil.sinRaw(j * (256 / count));
                        int cos = TrigUtil.cosRaw(j * (256 / count));
                        
                        // Rotates the vector (1300, 1300) by that angle in 12-bit fixed point.
                        int vx = (cos * 1300 - sin * 1300) >> 12;
                        int vy = (sin * 1300 + cos * 1300) >> 12;
                        
                        child.velX = vx;
                        child.velY = vy;
                        // State 5 marks a body waiting to ride.
                        child.setState(5);
                    }
                }
                
                phase = 2;  // Move to riding phase
                break;
                
            case 2:  // Objects riding the track
                elapsed += deltaTime;
                
                // Advance ride timers
                for (int i = 0; i < balls.size(); i++) {
                    Vehicle vehicle = (Vehicle) balls.elementAt(i);
                    
                    if (vehicle.getState() == 4) {
                        // Adds 18 per call; the threshold below works out to 100, so the counter
                        // resets about every sixth call and rechecks the end of the curve.
                        vehicle.unusedB += 1200 * 15 / 1000;
                        
                        if (vehicle.unusedB >= (1 << 12) * 100 / (1 << 12)) {
                            vehicle.unusedB = 0;
                            
                            if (vehicle.unusedA == curves[0].length) {
                                vehicle.unusedA = 0;
                                vehicle.shapeChanged = false;
                                vehicle.setState(0);  // State: normal
                            }
                        }
                    }
                    
                    // Move riding objects along path
                    if (vehicle.getState() == 4) {
                        // Moves along the centre line from the body's pixel position and stored
                        // index; deltaTime 40 moves it 10 pixels.
                        int[] pos = walkPath(
                            curves[0],
                            (deltaTime * 25) / 100,
                            vehicle.posX >> 12,
                            vehicle.posY >> 12,
                            vehicle.unusedA
                        );
                        
                        // Rotation effect
                        if (vehicle.posX > (pos[0] << 12)) {
                            vehicle.angle += 7;
                        } else {
                            vehicle.angle -= 7;
                        }
                        
                        vehicle.posX = pos[0] << 12;
                        vehicle.posY = pos[1] << 12;
                        vehicle.unusedA = pos[2];
                        
                        // Lock visuals and velocity
                        vehicle.shapeChanged = true;
                        vehicle.velX = 0;
                        vehicle.velY = 0;
                        
                        if (vehicle.unusedA == curves[0].length) {
                            vehicle.unusedA = 0;
                            vehicle.shapeChanged = false;
                            vehicle.setState(0);  // State: normal
                        }
                    }
                }
                
                // Check if any objects are still animating
                for (int i = 0; i < balls.size(); i++) {
                    // Phase stays 2 while any body is in state 4 or 5 and drops to 0 otherwise; an
                    // empty list leaves phase unchanged.
                    if (((Vehicle) balls.elementAt(i)).getState() == 4 ||
                        ((Vehicle) balls.elementAt(i)).getState() == 5) {
                        phase = 2;
                        break;
                    } else {
                        phase = 0;
                    }
                }
                
                // Start pending objects after delay
                for (int i = 0; i < balls.size(); i++) {
                    // Body i is released when (elapsed - 500)/100 reaches 5*i. Integer division
                    // truncates toward zero, so body 0 goes once elapsed passes 400 and body 1 at
                    // 1000, about 500 units apart.
                    if (((Vehicle) balls.elementAt(i)).getState() == 5 &&
                        (elapsed - 500) / 100 >= i * 5) {
                        ((Vehicle) balls.elementAt(i)).setState(4);
                    }
                }
                break;

            default:
                break;
        }
        
        // Advance each path by its speed
        for (int i = 0; i < paths.length; i++) {
            for (int j = 0; j < paths[0].length; j += 3) {
                // Calculate speed multiplier based on path index
                int speedMult;
                // Each lane has its own speed in pixels per 100 time units: centre 25, lane 1 30,
                // lane 2 20.
                if (i == 0) {
                    speedMult = 25;
                } else if (i == 1) {
                    speedMult = 30;
                } else {
                    speedMult = 20;
                }
                
                // Walk path by calculated distance
                int[] pos = walkPath(
                    curves[i],
                    (deltaTime * speedMult) / 100,
                    paths[i][j],
                    paths[i][j + 1],
                    paths[i][j + 2]
                );
                
                paths[i][j] = pos[0];
                paths[i][j + 1] = pos[1];
                paths[i][j + 2] = pos[2];
                
                // Reset to start if path complete
                if (paths[i][j + 2] == curves[i].length) {
                    // A marker that ran off the end returns to startX, startY with index 0.
                    paths[i][j] = startX;
                    paths[i][j + 1] = startY;
                    paths[i][j + 2] = 0;
                }
            }
        }
    }
    
    // Check for object triggers
    public final void trigger(Vehicle vehicle) {
        // Ignore bodies with the special color
        if (vehicle.color == Vehicle.colorSpecial) {
            return;
        }
        
        int vehicleX = vehicle.posX >> 12;
        int vehicleY = vehicle.posY >> 12;
        int vehicleRadius = vehicle.size >> 12;
        
        // Skip bodies waiting to ride
        if (vehicle.getState() == 5 || vehicle.getState() == 5) {
            // Bodies waiting in state 5 return here, so touching the circle again does not reset
            // phase for them.
            return;
        }
        
        // Detect collision with target
        int dx = (vehicleX - target[0]);
        int dy = (vehicleY - target[1]);
        int radius = vehicleRadius + target[2];
        
        // Strict comparison against the sum of the two radii in pixels.
        if (dx * dx + dy * dy < radius * radius) {
            // Split multi-part bodies first, otherwise ride directly
            if (vehicle.splitCount > 1) {
                phase = 1;  // Split mode
            } else {
                phase = 2;  // Ride mode
            }
            
            // Set state
            if (vehicle.getState() != 4) {
                vehicle.setState(5);
            }
            
            // Reset game state
            MainCanvas.chainMode = false;
            MainCanvas.chainTimer = 0;
            
            // Halt motion
            vehicle.velX = 0;
            vehicle.velY = 0;
            vehicle.impulse = 0;
            vehicle.airborne = false;
            vehicle.launched = false;
        }
    }
    
}
