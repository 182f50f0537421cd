/*
 * Validates TLS certificates at startup. The quarkus.tls config mapping is wrapped in a
 * RuntimeValue for CertificateRecorder, and validateCertificates runs against an empty certificate
 * set, the value under proxykey82 and the shared ShutdownContext. The recorder's supplier is then
 * stored under proxykey85. That supplier is taken from the same recorder instance after
 * validation, so those two calls must stay in this order.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.tls.runtime.CertificateRecorder;

import java.util.HashSet;
import java.util.Set;

public class CertificatesProcessor$initializeCertificate829381569 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("CertificatesProcessor.initializeCertificate");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        io.smallrye.config.SmallRyeConfig smallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object config = smallRyeConfig.getConfigMapping(io.quarkus.tls.runtime.config.TlsConfig.class, "quarkus.tls");
        io.quarkus.runtime.RuntimeValue rv = new io.quarkus.runtime.RuntimeValue(config);
        CertificateRecorder certificateRecorder = new CertificateRecorder(rv);
        // Starts empty, and no certificate entries are added before validateCertificates is
        // called.
        Set certificates = new HashSet();
        certificateRecorder.validateCertificates(certificates, (io.quarkus.runtime.RuntimeValue)startupContext.getValue("proxykey82"), (io.quarkus.runtime.ShutdownContext)startupContext.getValue("io.quarkus.runtime.ShutdownContext"));
        startupContext.putValue("proxykey85", certificateRecorder.getSupplier());
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
