// PaintActivity's natives: alignImages maps each shot onto the reference shot (ORB features,
// RANSAC homography); blendImages copies each shot's painted part onto the reference shot.
#include <jni.h>

#include <string>
#include <vector>

#include <opencv2/calib3d.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

static std::vector<std::string> toStrings(JNIEnv *env, jobjectArray array) {
    std::vector<std::string> result;
    for (jsize i = 0; i < env->GetArrayLength(array); i++) {
        jstring item = (jstring) env->GetObjectArrayElement(array, i);
        const char *chars = env->GetStringUTFChars(item, nullptr);
        result.push_back(chars);
        env->ReleaseStringUTFChars(item, chars);
        env->DeleteLocalRef(item);
    }
    return result;
}

// The homography that maps shot onto reference; the identity when too few features match.
static cv::Mat findTransform(const cv::Mat &reference, const cv::Mat &shot) {
    cv::Ptr<cv::ORB> orb = cv::ORB::create(3000);
    std::vector<cv::KeyPoint> referencePoints, shotPoints;
    cv::Mat referenceDescriptors, shotDescriptors;
    orb->detectAndCompute(reference, cv::noArray(), referencePoints, referenceDescriptors);
    orb->detectAndCompute(shot, cv::noArray(), shotPoints, shotDescriptors);
    std::vector<cv::DMatch> matches;
    if (!referenceDescriptors.empty() && !shotDescriptors.empty()) {
        cv::BFMatcher(cv::NORM_HAMMING, true).match(shotDescriptors, referenceDescriptors, matches);
    }
    std::vector<cv::Point2f> from, to;
    for (const cv::DMatch &match : matches) {
        from.push_back(shotPoints[match.queryIdx].pt);
        to.push_back(referencePoints[match.trainIdx].pt);
    }
    cv::Mat H;
    if (from.size() >= 4) {
        H = cv::findHomography(from, to, cv::RANSAC, 3.0);
    }
    return H.empty() ? cv::Mat::eye(3, 3, CV_64F) : H;
}

// paths: the n shots, then the n-1 output paths of the aligned non-reference shots. Returns their
// transforms, 9 values each, or null when a shot cannot be read.
extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_elvalia_clonelib_PaintActivity_alignImages(JNIEnv *env, jclass, jobjectArray pathArray,
                                                    jint refId, jint mode, jint regMode) {
    std::vector<std::string> paths = toStrings(env, pathArray);
    int count = (int) (paths.size() + 1) / 2;
    cv::Mat reference = cv::imread(paths[refId], cv::IMREAD_GRAYSCALE);
    if (reference.empty()) {
        return nullptr;
    }
    std::vector<float> transforms;
    int output = count;
    for (int i = 0; i < count; i++) {
        if (i == refId) {
            continue;
        }
        cv::Mat shot = cv::imread(paths[i]);
        if (shot.empty()) {
            return nullptr;
        }
        cv::Mat gray;
        cv::cvtColor(shot, gray, cv::COLOR_BGR2GRAY);
        cv::Mat H = findTransform(reference, gray);
        cv::Mat aligned;
        cv::warpPerspective(shot, aligned, H, reference.size());
        cv::imwrite(paths[output++], aligned);
        for (int k = 0; k < 9; k++) {
            transforms.push_back((float) H.at<double>(k / 3, k % 3));
        }
    }
    jfloatArray result = env->NewFloatArray((jsize) transforms.size());
    env->SetFloatArrayRegion(result, 0, (jsize) transforms.size(), transforms.data());
    return result;
}

// basePaths: the n shots, then the output path; overlayPaths: the n-1 masks, scale times smaller
// than the shots. Writes the reference shot with each shot's masked part over it, turned by angle
// degrees, and returns the output path, or null when a file cannot be read.
extern "C" JNIEXPORT jstring JNICALL
Java_com_elvalia_clonelib_PaintActivity_blendImages(JNIEnv *env, jclass, jobjectArray baseArray,
                                                    jobjectArray overlayArray, jint angle,
                                                    jint scale, jfloatArray transformArray) {
    std::vector<std::string> basePaths = toStrings(env, baseArray);
    std::vector<std::string> masks = toStrings(env, overlayArray);
    cv::Mat result = cv::imread(basePaths[0]);
    if (result.empty()) {
        return nullptr;
    }
    std::vector<float> transforms(masks.size() * 9);
    if (transformArray != nullptr) {
        env->GetFloatArrayRegion(transformArray, 0, (jsize) transforms.size(), transforms.data());
    } else {
        for (size_t k = 0; k < masks.size(); k++) {
            transforms[k * 9] = transforms[k * 9 + 4] = transforms[k * 9 + 8] = 1;
        }
    }
    for (size_t k = 0; k < masks.size(); k++) {
        cv::Mat shot = cv::imread(basePaths[k + 1]);
        cv::Mat mask = cv::imread(masks[k], cv::IMREAD_GRAYSCALE);
        if (shot.empty() || mask.empty()) {
            return nullptr;
        }
        cv::resize(mask, mask, shot.size(), 0, 0, cv::INTER_LINEAR);
        cv::Mat H(3, 3, CV_32F, &transforms[k * 9]);
        cv::Mat warpedShot, warpedMask;
        cv::warpPerspective(shot, warpedShot, H, result.size());
        cv::warpPerspective(mask, warpedMask, H, result.size());
        // A softened edge, a few preview pixels wide.
        cv::Mat weight;
        warpedMask.convertTo(weight, CV_32F, 1.0 / 255);
        cv::GaussianBlur(weight, weight, cv::Size(), 2.0 * std::max(1, (int) scale));
        cv::Mat inverse = 1.0 - weight;
        cv::blendLinear(result, warpedShot, inverse, weight, result);
    }
    if (angle == 90) {
        cv::rotate(result, result, cv::ROTATE_90_CLOCKWISE);
    } else if (angle == 180) {
        cv::rotate(result, result, cv::ROTATE_180);
    } else if (angle == 270) {
        cv::rotate(result, result, cv::ROTATE_90_COUNTERCLOCKWISE);
    }
    if (!cv::imwrite(basePaths.back(), result)) {
        return nullptr;
    }
    return env->NewStringUTF(basePaths.back().c_str());
}
